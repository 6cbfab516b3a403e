/*
 * Reads each language's text once, re-encodes it in every listed charset, and turns each encoding
 * into one model with trigram and single-byte costs. build walks MODELS in order, so model numbers
 * follow that table. It collects state shared by all models: the byte values seen, the adjacent
 * byte pairs, and a sorted trigram map holding each model's quantized cost. buildAutomaton runs
 * only after every model is counted, so one automaton serves all models. main then serializes the
 * filled ProfileData.
 */
package oracle.i18n.lcsd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.i18n.util.LocaleMapper;

/**
 * Trains the profile lx70001: encodes the text of each language (ll.txt in
 * the training folder) in each of its charsets, counts its byte trigrams,
 * their contexts and its bytes, and writes the serialized ProfileData.
 * Usage: ProfileBuilder trainingDir outputFile
 */
public class ProfileBuilder {

    // each language, then its charsets; a language's models stand together
    private static final String[][] MODELS = {
        {"en", "WE8ISO8859P1", "AL32UTF8", "AL16UTF16"},
        {"fr", "WE8ISO8859P1", "AL32UTF8", "AL16UTF16"},
        {"de", "WE8ISO8859P1", "AL32UTF8", "AL16UTF16"},
        {"es", "WE8ISO8859P1", "AL32UTF8", "AL16UTF16"},
        {"ru", "CL8ISO8859P5", "CL8KOI8R", "CL8MSWIN1251", "AL32UTF8", "AL16UTF16"},
        {"ja", "JA16EUC", "JA16SJIS", "AL32UTF8", "AL16UTF16"},
        {"ko", "KO16MSWIN949", "AL32UTF8", "AL16UTF16"},
        {"zh", "ZHS16GBK", "AL32UTF8", "AL16UTF16"},
        {"zt", "ZHT16BIG5", "AL32UTF8", "AL16UTF16"},
    };
    /**
     * The count of byte values; it sizes every per-byte array, including the root's dense
     * next-state table.
     */
    private static final int UCHR_MAX = 256;
    /**
     * The top quantum: costs are scaled into 0..255, so each fits one byte of lstates_lprob.
     */
    private static final int QMAX = 255;

    private ProfileBuilder() {
    }

    public static void main(String[] args) throws IOException {
        ProfileData pd = build(new File(args[0]));
        // Made absolute so getParentFile is not null for a bare name such as "lx70001-test.glb";
        // mkdirs then creates any missing folders.
        File out = new File(args[1]).getAbsoluteFile();
        out.getParentFile().mkdirs();

        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(out))) {
            oos.writeObject(pd);
        }
        // def_so has one entry per trigram leaf, so its length is the trigram count.
        System.out.printf("%s: %d models, %d states, %d trigrams%n", out,
                          pd.nb_models, pd.nb_istates, pd.def_so.length);
    }

    static ProfileData build(File dir) throws IOException {
        List<ProfileData.CmgModel> models = new ArrayList<>();
        // Sorted by key, so trigrams with the same first two bytes are adjacent; buildAutomaton
        // relies on this when it numbers leaves. Each list grows in model order.
        TreeMap<Integer, List<int[]>> trigrams = new TreeMap<>(); // abc: {model, q}
        // Every adjacent byte pair of any model's encoded text; sorted, so pairs with the same
        // first byte are adjacent.
        TreeSet<Integer> bigrams = new TreeSet<>();
        boolean[] seen = new boolean[UCHR_MAX];
        ProfileData pd = new ProfileData();
        pd.umg = new ProfileData.CmgUniModels();
        pd.supportedCharset = new HashSet<>();
        List<float[]> umg = new ArrayList<>(); // lpmin, grad
        List<short[]> uilps = new ArrayList<>();

        for (String[] lang : MODELS) {
            String text = new String(Files.readAllBytes(new File(dir, lang[0] + ".txt").toPath()),
                                     StandardCharsets.UTF_8);

            for (int c = 1; c < lang.length; c++) {
                // AL16UTF16 maps to Java's "UTF-16", which encodes big-endian with a leading
                // byte-order mark.
                byte[] b = text.getBytes(LocaleMapper.getJavaCharacterSet(1, lang[c]));
                // The number this model will get when it is added at the end of the loop.
                int m = models.size();
                Map<Integer, Integer> tri = new HashMap<>();
                Map<Integer, Integer> ctx = new HashMap<>();
                int[] uni = new int[UCHR_MAX];

                for (int i = 0; i < b.length; i++) {
                    int b3 = b[i] & 0xFF;
                    uni[b3]++;
                    seen[b3] = true;
                    if (i >= 1) {
                        bigrams.add(((b[i - 1] & 0xFF) << 8) | b3);
                    }
                    if (i >= 2) {
                        // Packs three bytes into one key; for example 41 42 43 gives 0x414243, and
                        // k >>> 8 is its context 0x4142.
                        int k = ((b[i - 2] & 0xFF) << 16) | ((b[i - 1] & 0xFF) << 8) | b3;
                        tri.merge(k, 1, Integer::sum);
                        // A pair is counted only when a third byte follows it, so for any pair the
                        // probabilities over b3 add up to 1.
                        ctx.merge(k >>> 8, 1, Integer::sum);
                    }
                }

                // a trigram costs -ln P(b3 | b1 b2)
                Map<Integer, Float> costs = new HashMap<>();
                for (Map.Entry<Integer, Integer> e : tri.entrySet()) {
                    // For example, "abc" seen 3 times after a context "ab" seen 12 times costs
                    // -ln(3/12), about 1.386.
                    costs.put(e.getKey(), (float) -Math.log((double) e.getValue()
                                                            / ctx.get(e.getKey() >>> 8)));
                }
                ProfileData.CmgModel model = new ProfileData.CmgModel();
                model.name = (lang[0] + "_" + lang[c]).toCharArray();
                // The scale is per model, so quantized costs are only comparable through that
                // model's lpmin and grad.
                float[] scale = scale(costs.values());
                model.lpmin = scale[0];
                model.grad = scale[1];
                for (Map.Entry<Integer, Float> e : costs.entrySet()) {
                    trigrams.computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                            .add(new int[] {m, quantize(e.getValue(), scale)});
                }

                // a byte costs -ln P(b)
                Map<Integer, Float> ucosts = new HashMap<>();
                for (int u = 0; u < UCHR_MAX; u++) {
                    if (uni[u] != 0) {
                        // For example, a byte seen 50 times in 1000 costs -ln 0.05, about 3.0.
                        ucosts.put(u, (float) -Math.log((double) uni[u] / b.length));
                    }
                }
                float[] uscale = scale(ucosts.values());
                short[] uilp = new short[UCHR_MAX];
                for (int u = 0; u < UCHR_MAX; u++) {
                    // Byte values this encoding never produced get -1.
                    uilp[u] = (short) (ucosts.containsKey(u) ? quantize(ucosts.get(u), uscale) : -1);
                }

                models.add(model);
                umg.add(uscale);
                uilps.add(uilp);
                pd.supportedCharset.add(lang[c]);
            }
        }

        pd.nb_models = models.size();
        pd.nb_facts = 0;
        pd.models = models.toArray(new ProfileData.CmgModel[0]);
        pd.preprocessbitmap = 0;
        pd.umg.models_lpmin = new float[pd.nb_models];
        pd.umg.models_grad = new float[pd.nb_models];
        pd.umg.models_uilp = uilps.toArray(new short[0][]);
        for (int m = 0; m < pd.nb_models; m++) {
            pd.umg.models_lpmin[m] = umg.get(m)[0];
            pd.umg.models_grad[m] = umg.get(m)[1];
        }
        buildAutomaton(pd, seen, bigrams, trigrams);

        return pd;
    }

    /* The states: 0 the root, then one per byte, one per bigram; then the
     * trigram leaves. A state's children are numbered consecutively. */
    private static void buildAutomaton(ProfileData pd, boolean[] seen, TreeSet<Integer> bigrams,
                                       TreeMap<Integer, List<int[]>> trigrams) {
        int[] uni_state = new int[UCHR_MAX];
        Map<Integer, Integer> bi_state = new HashMap<>();
        int nb = 1;

        // States 1..U go to the seen bytes in byte order, then the bigram states in sorted order,
        // so the bigrams of one first byte get consecutive numbers.
        for (int u = 0; u < UCHR_MAX; u++) {
            if (seen[u]) {
                uni_state[u] = nb++;
            }
        }
        for (int bi : bigrams) {
            bi_state.put(bi, nb++);
        }
        if (nb > 0xFFFF) {
            throw new IllegalStateException(nb + " states: def_so holds no more than 65535");
        }

        pd.nb_istates = nb;
        pd.istates = new CmgIState[nb];
        for (int s = 0; s < nb; s++) {
            pd.istates[s] = new CmgIState();
            pd.istates[s].so_offset = (s == 0) ? 0 : 1; // only the root is dense
        }
        // Indexed by byte value; an unseen byte keeps 0, the root itself.
        pd.istates_dnxts = uni_state;

        ByteArrayOutputStream chrs = new ByteArrayOutputStream();
        for (int bi : bigrams) {
            // Bigrams arrive sorted, so each unigram state's children are consecutive, as addChild
            // requires.
            addChild(pd.istates[uni_state[bi >>> 8]], bi_state.get(bi), bi & 0xFF, chrs);
        }

        int nb_leaves = trigrams.size();
        pd.def_so = new short[nb_leaves];
        pd.lstates_nb_vals = new byte[nb_leaves];
        pd.lstates_vals_offs = new int[nb_leaves];
        ByteArrayOutputStream model_no = new ByteArrayOutputStream();
        ByteArrayOutputStream lprob = new ByteArrayOutputStream();
        int k = 0;

        for (Map.Entry<Integer, List<int[]>> e : trigrams.entrySet()) {
            int tri = e.getKey();
            // Leaf numbers start at nb; trigrams that share a leading pair are adjacent in the
            // map, so that pair's children are consecutive.
            addChild(pd.istates[bi_state.get(tri >>> 8)], nb + k, tri & 0xFF, chrs);
            // The state of the trigram's last two bytes, for example 0x4243 for 0x414243; it
            // always exists because those bytes stood side by side in some text.
            pd.def_so[k] = (short) (int) bi_state.get(tri & 0xFFFF);
            pd.lstates_nb_vals[k] = (byte) e.getValue().size();
            // One offset serves both model_no and lprob, which grow in step, one byte per value.
            pd.lstates_vals_offs[k] = model_no.size();
            for (int[] val : e.getValue()) {
                model_no.write(val[0]);
                lprob.write(val[1]);
            }
            k++;
        }

        pd.istates_chrs = chrs.toByteArray();
        pd.lstates_model_no = model_no.toByteArray();
        pd.lstates_lprob = lprob.toByteArray();
    }

    /* Children come in order: the first one sets the state's offsets. */
    private static void addChild(CmgIState st, int child, int chr, ByteArrayOutputStream chrs) {
        // A state's first child fixes so_offset and its start in istates_chrs; later children
        // follow as so_offset + index.
        if (st.nb_chrs == 0) {
            st.so_offset = child;
            st.chrs = chrs.size();
        }
        chrs.write(chr);
        st.nb_chrs++;
    }

    /* lpmin and grad: the least cost and the step of one quantum. */
    private static float[] scale(Iterable<Float> costs) {
        float min = Float.MAX_VALUE;
        float max = 0;

        for (float c : costs) {
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        // For costs from 0.5 to 5.6, grad = 5.1 / 255 = 0.02. When all costs are equal, grad 1
        // avoids dividing by zero.
        return new float[] {min, (max > min) ? (max - min) / QMAX : 1};
    }

    private static int quantize(float cost, float[] scale) {
        // Rounds to the nearest quantum: with that scale, 5.6 gives 255 and 0.5 gives 0.
        return Math.round((cost - scale[0]) / scale[1]);
    }
}
