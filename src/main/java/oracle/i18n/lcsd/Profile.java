/*
 * Scores byte input against the language and character-set models of a serialized profile and
 * ranks those models; model names have the form language, underscore, charset. getInstance reads
 * and caches the profile data once per name, then gives each instance its own MGroupEval
 * accumulator. add splits input into 1024-byte slices, preprocesses each slice as the profile's
 * bitmap selects, primes a state machine with the first two bytes, then walks every later byte
 * through addByte and getNextState, adding quantized log-probabilities per model.
 * get_lprobs_mgroupeval turns those totals into per-byte scores, where lower is better;
 * calcul_ratio and getResult turn the scores into relative ratios. Scanning state builds up across
 * add calls until reset is called, so all input must be added before results are read.
 */
package oracle.i18n.lcsd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import oracle.i18n.text.OraBoot;
import oracle.i18n.util.GDKOracleMetaData;
import oracle.i18n.util.LocaleMapper;

/**
 * Only profileData is non-transient, so a deserialized instance keeps the model tables but none of
 * the scan state, and its mg_eval stays null until reset builds one.
 */
class Profile implements Serializable {

    //
    // Data members
    //

    static final long serialVersionUID = GDKOracleMetaData.getOracleVersionID();
    /**
     * Maps a profile name to its ProfileData. It is only touched inside the synchronized
     * getInstance, and entries are never removed, so each profile is read from storage at most
     * once per loaded class.
     */
    private static final transient HashMap profileCache = new HashMap();
    private static final String DATAPATH = GDKOracleMetaData.getDataPath();
    /**
     * One slot per unsigned byte value; bounds the loop over the per-byte tables in
     * get_lprobs_mgroupeval.
     */
    private static final transient int UCHR_MAX = 256;
    /**
     * Penalty added per byte that a model neither scored nor covered as a unique character; since
     * the lowest score wins, this pushes down models that skip bytes.
     */
    private static final transient float EPSILON_LPROB = (float) 30.0;
    /**
     * Threshold for isSampledEnough, counted in bytes that reach evaluateBytes after preprocessing
     * and after the two priming bytes.
     */
    private static final transient long MIN_SAMPLING_LEN = 3;
    /**
     * Default profile name, loaded from DATAPATH plus this name plus ".glb".
     */
    private static final String LXLED_PROFILE = "lx70001";
    private ProfileData profileData; /* the object retained */
    private transient byte prev_byte; /* previously processed byte  */
    private transient int curr_state; /* current state */
    private transient MGroupEval mg_eval; // MGroupEval object
    private transient byte fst1; /* first byte (to evaluate BOM) */
    private transient byte fst2; /* second byte */
    /**
     * Holds 0 or 1 while the first two bytes are being captured, 2 once both are stored, and 3
     * once evaluation has begun; any value of 2 or more skips the capture branch in add.
     */
    private transient int nb_fsts; /* nb of bytes in fst1 and fst2 */
    private transient int langid; // current deduced language id
    private transient int charsetid; // current deduced charset id
    /**
     * Set by calcul_ratio to the lowest-scoring model, or to -1 when no score is below the 1e7
     * sentinel.
     */
    private transient int bestIndex; /* index of best model */
    private transient float bestRatio; /* ratio value of best model */
    /**
     * Grows only while it is below MIN_SAMPLING_LEN, so large inputs stop changing it once the
     * threshold is reached.
     */
    private transient long byteCounter = 0;

    //
    // Private constructor
    //

    private Profile() {
    }

    //
    // Public methods
    //

    public static synchronized Profile getInstance()
            throws FileNotFoundException, IOException {

        // Uses the default profile name.
        return getInstance(LXLED_PROFILE);
    }

    public static synchronized Profile getInstance(String pname)
            throws FileNotFoundException, IOException {

       ProfileData data;

       // A cache hit skips all I/O; a miss reads the resource once and stores it for every later
       // caller.
       if ((data = (ProfileData) profileCache.get(pname)) == null) {
           // readObj returns null only when the resource cannot be found, which becomes
           // FileNotFoundException here; read and deserialization failures come back as
           // RuntimeException instead.
           data = (ProfileData) readObj(DATAPATH + pname + ".glb");

           if (data == null) {
               throw new FileNotFoundException(pname + " not found");
           } else {
               profileCache.put(pname, data);
           }
       }

       // Each call returns a new Profile with its own evaluator, while every instance of the same
       // name points at one shared ProfileData.
       Profile profile = new Profile();
       profile.profileData = data;
       profile.mg_eval = new MGroupEval(profile.profileData);

       return profile;
    }

    /**
     * Puts the instance back into the state getInstance leaves it in, so the next add captures the
     * first two bytes again; after deserialization this is also what creates mg_eval.
     */
    public void reset() {

        mg_eval = new MGroupEval(profileData);
        prev_byte = 0;
        curr_state = 0;
        fst1 = 0;
        fst2 = 0;
        nb_fsts = 0;
        langid = 0;
        charsetid = 0;
        bestIndex = 0;
        bestRatio = 0;
        byteCounter = 0;
    }

    //
    // Private methods
    //

    private String getOracleLanguage(String locale) {
        String language;
	Locale loc;

	/* 
         * Treat "zt" as Traditional Chinese (zh_TW).
         **/
        if (locale.equalsIgnoreCase("zt")) {
            // "zt" is mapped to zh_TW before the locale lookup.
            locale = "zh_TW";
        } 
        
	loc = LocaleMapper.getLocaleFromString(locale);
        language = loc.getLanguage();

        // English is answered directly without consulting LocaleMapper.getOraLanguage.
        if (language.equals("en")) {
            return "ENGLISH";
        }
        // A code that yields no language returns the empty string rather than a mapped name.
        if (language.equals("")) {
            return language;
        }

        return LocaleMapper.getOraLanguage(loc);
    }

    public void prt_allmodels() {

        for (int i = 0; i < profileData.nb_models; i++) {
            // Takes the first two characters of the model name as the language and everything from
            // index 3 as the charset, which relies on a two-letter language followed by one
            // separator.
            String ci1 = String.valueOf(profileData.models[i].name);
            String c1 = ci1.substring(0,2);
            String c2 = ci1.substring(3);
            System.out.printf("%2d:%s  %s\n", i, getOracleLanguage(c1), c2);
        }

        System.out.printf("\n==> Profile=%s, models=%d, facts=%d\n",
                          LXLED_PROFILE, profileData.nb_models, profileData.nb_facts);
    }

    /**
     * Advances the state machine by one byte and reports in buf which scored entries apply: buf[0]
     * is an offset into the lstates arrays and buf[1] is the entry count. The pair {-1, 0} means
     * there is nothing to score, because the count of 0 keeps evaluateBytes from reading the
     * offset.
     */
    private void addByte(byte byte1, int[] buf) {

        curr_state = getNextState(byte1, curr_state);
        int nb_istates = profileData.nb_istates;

        // States below nb_istates are intermediate states with no scores; states at or above it
        // index the scored lstates tables.
        if (curr_state < nb_istates) {
            // non lstate

            if (curr_state == 0) {
                // At a dead end, the scan restarts from the start state with the previous byte and
                // then this byte, so two bytes of context survive. If that also dead-ends, it
                // restarts from this byte alone.
                curr_state = getNextState(prev_byte, 0);
                curr_state = getNextState(byte1, curr_state);

                if (curr_state == 0) {
                    curr_state = getNextState(byte1, 0);
                }
            }

            prev_byte = byte1;
            buf[0] = -1;
            buf[1] = 0;
            return;
        }

        // lstate

        prev_byte = byte1;

        int so;
        // Turns the combined state number into an index into the lstates arrays.
        int nstate = curr_state - nb_istates;
        // The next state is the lstate's default successor, read as an unsigned 16-bit value; the
        // count in the next line is read as an unsigned 8-bit value.
        curr_state = profileData.def_so[nstate] & 0xFFFF;
        int nbsos = profileData.lstates_nb_vals[nstate] & 0xFF;
        so = profileData.lstates_vals_offs[nstate];

        buf[0] = so;
        buf[1] = nbsos;
    }

    /**
     * Each intermediate state uses one of two encodings. When so_offset is 0, the state has a
     * dense table of 256 successors indexed by the unsigned byte. Otherwise it has a list of bytes
     * sorted by unsigned value, and the successor is so_offset plus the byte's position in that
     * list; a byte that is not listed returns 0, the start state.
     */
    private int getNextState(byte bytea, int aCurr_state) {

        CmgIState[] ist = profileData.istates;
        byte[] chars = profileData.istates_chrs;

        if (ist[aCurr_state].so_offset == 0) {
            return profileData.istates_dnxts
                   [ist[aCurr_state].dnxts + (bytea & 0xFF)];
        }

        int start = ist[aCurr_state].chrs;
        int num_of_chars = ist[aCurr_state].nb_chrs;

        // Lists longer than four entries are binary searched, and shorter ones are scanned
        // linearly.
        if (num_of_chars > 4) {
            // binary search
            int hi = num_of_chars - 1;
            int lo = 0;
            int mid;

            while (lo <= hi) {
                // The midpoint rounds up; for example, lo 0 and hi 5 give mid 3.
                mid = (lo + hi + 1) >>> 1;

                if (chars[start + mid] == bytea) {
                    return ist[aCurr_state].so_offset + mid;
                }

                // Ordering has to compare unsigned values, because bytes 0x80 and above are
                // negative as Java bytes; the equality test above works on the signed values since
                // the bits are the same.
                if ((chars[start + mid] & 0xff) < (bytea & 0xff)) {
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }

            return 0;
        }

        // linear search
        int chrs = 0;

        /* Actually looping on at most four times. */
        while ((chrs < num_of_chars)
                && ((chars[start + chrs] & 0xff) < (bytea & 0xff))) {
            chrs++;
        }

        // The scan stops at the first entry that is not below the byte, so a match exists only if
        // that entry equals it.
        if ((chrs < num_of_chars) && (chars[start + chrs] == bytea)) {
            return ist[aCurr_state].so_offset + chrs;
        }

        return 0;
    }

    private void evaluateBytes(byte[] abuf, int offset, int length) {

        if (byteCounter < MIN_SAMPLING_LEN) {
            byteCounter += length;
        }

        // Every byte counts toward the denominator whether or not any model scores it, and that
        // denominator is what makes uncovered bytes cost EPSILON_LPROB.
        mg_eval.tot_nb_lprobs += length;

        int[] buf = new int[2];

        // for each byte
        while (length != 0) {
            byte b1 = abuf[offset];
            addByte(b1, buf);
            int i = 0;

            int lpec = buf[0];
            int nel = buf[1];
            // Counts every occurrence of each byte value; get_lprobs_mgroupeval subtracts each
            // model's own counts from these to find the bytes that model did not score.
            mg_eval.uni_counts[b1 & 0xFF]++;
            mg_eval.verifyutf8(b1);

            // for each model
            while (i < nel) {
                // The model number and the quantized log-probability are both stored as unsigned
                // bytes.
                int j = profileData.lstates_model_no[lpec + i] & 0xff;
                int lmi = profileData.lstates_lprob[lpec + i] & 0xFF;
                mg_eval.models_chrs_counts[j][b1 & 0xFF]++;
                mg_eval.ilprobs[j] += lmi;
                mg_eval.ilp_counts[j]++;
                i++;
            }

            offset++;
            length--;
        }

        // Moves this slice's integer sums into the float totals and clears them.
        int2float();
    }

    /**
     * Each stored value q stands for lpmin + q*grad, so n values summing to S give S*grad +
     * n*lpmin; for example, S=10, n=4, grad 0.5 and lpmin 2 give 5 + 8 = 13.
     */
    private float int2float_lp(int uilprob, float lpmin, float grad,
                               int uilpcount) {

        return uilprob * grad + uilpcount * lpmin;
    }

    private void int2float() {

        // cumulate models contibutions from facts
        for (int i = 0; i < mg_eval.nb_models; i++) {
            // A fact_id of -1 means the model has no fact; otherwise the fact's counters, kept at
            // an index of nb_models or above, are added to the model's.
            int jj = profileData.models[i].fact_id;

            if (jj != -1) {
                mg_eval.ilp_counts[i] += mg_eval.ilp_counts[jj];
                mg_eval.ilprobs[i] += mg_eval.ilprobs[jj];
            }
        }

        // Fact slots are cleared only after every model has added them, so a fact shared by
        // several models reaches each of them; clearing them in the first loop would leave later
        // models without it.
        for (int i = mg_eval.nb_models; i < mg_eval.nb_mods_facts; i++) {
            mg_eval.ilp_counts[i] = 0;
            mg_eval.ilprobs[i] = 0;
        }

        // convert to floats
        for (int kl = 0; kl < mg_eval.nb_models; kl++) {

            if (mg_eval.ilp_counts[kl] != 0) /* a cause des facts */ {
                mg_eval.lprobs[kl] += int2float_lp(mg_eval.ilprobs[kl],
                                                   profileData.models[kl].lpmin,
                                                   profileData.models[kl].grad,
                                                   mg_eval.ilp_counts[kl]);

                mg_eval.lp_counts[kl] += mg_eval.ilp_counts[kl];

                // Clearing here keeps the next call from adding the same sums twice.
                mg_eval.ilp_counts[kl] = 0;
                mg_eval.ilprobs[kl] = 0;
            }
        }
    }

    public void add(byte[] b) {
        add(b, b.length);
    }

    public void add(byte[] buf, int length) {

        // Zero or negative lengths leave all state untouched.
        if (length <= 0) {
            return;
        }

        byte[] myb;
        int x;
        int[] buf2 = new int[2];
        int mlen;

        mlen = length;
        int bo = 0;

        while (mlen > 0) {

            // Input is cut into slices of at most 1024 bytes, each copied so preprocessing can
            // compact the copy in place without changing the caller's buffer; for example, 2500
            // bytes give slices of 1024, 1024 and 452.
            if (mlen > 1024) {
                length = 1024;
            } else {
                length = mlen;
            }

            myb = new byte[length];
            mlen -= length;
            int i = 0;
            System.arraycopy(buf, bo, myb, 0, length);
            bo += length;
            // The UCS-2 check sees the raw slice, before preprocessing removes or changes bytes.
            mg_eval.chk_ucs2(myb, length);
            x = length;

            x = preprocessFacs(myb, x);

            // The first two bytes after preprocessing go into uni_counts but not into
            // tot_nb_lprobs. They pass through addByte only to prime the state machine, and the
            // scores written to buf2 are dropped. If a slice runs out after one byte, nb_fsts
            // stays 1 and capture continues in the next slice.
            if (nb_fsts < 2) {

                // read the first two bytes of the input
                if (nb_fsts == 0 && x != 0) {
                    mg_eval.uni_counts[myb[i] & 0xFF]++;
                    mg_eval.verifyutf8(myb[i]);
                    fst1 = myb[i++];
                    x--;
                    nb_fsts = 1;
                }

                if (x != 0 && nb_fsts == 1) {

                    mg_eval.uni_counts[myb[i] & 0xFF]++;
                    mg_eval.verifyutf8(myb[i]);
                    fst2 = myb[i++];
                    x--;
                    nb_fsts = 2; // done fst
                    // The state is cleared before priming so the two bytes start from the start
                    // state.
                    curr_state = 0;
                    prev_byte = 0;

                    // feed the first two bytes into the state machine
                    addByte(fst1, buf2);
                    addByte(fst2, buf2);
                }
            }

            // nothing left to evaluate
            if (x == 0) {
                return;
            }

            // Marks evaluation as started so later slices skip the capture branch.
            nb_fsts = 3;
            evaluateBytes(myb, i, x);
        }
    }

    /**
     * <code>getMGroupEval</code> always returns null.
     */
    public MGroupEval getMGroupEval() {
        return (null);
    }

    /**
     * Compacts the buffer in place, keeping at most three bytes of any run of the same byte, and
     * returns the new length; buf[0] is read first, so the length must be at least 1. For example,
     * "aaaaab" becomes "aaab" with length 4.
     */
    private int rmTricarDups(byte[] buf, int bufLen) {

        int ii = 0;
        int dupCount = -1;
        int bufLen2 = 0;
        byte curByte = buf[0];

        while (ii != bufLen) {

            if (curByte == buf[ii]) {
                dupCount++;

                if (dupCount == 3) {

                    do {
                        ii++;
                    } while (ii < bufLen && curByte == buf[ii]);

                    dupCount = 0;
                }
            } else {
                dupCount = 0;
            }

            if (ii >= bufLen) {
                break;
            }

            curByte = buf[ii];
            buf[bufLen2] = buf[ii];

            ii++;
            bufLen2++;
        }

        return (bufLen2);
    }

    /**
     * Lowercases ASCII A to Z in place; the length never changes.
     */
    private int rmCaps(byte[] buf, int bufLen) {

        for (int ii = 0; ii < bufLen; ii++) {

            if ((buf[ii] & 0xFF) >= (byte) 'A'
                    && (buf[ii] & 0xFF) <= (byte) 'Z') {
                buf[ii] += (byte) ('a' - 'A');
            }
        }

        return (bufLen);
    }

    /**
     * Removes ASCII digits by compacting the buffer in place and returns the shorter length.
     */
    private int rmDigits(byte[] buf, int bufLen) {

        int ii;
        int jj = 0;

        for (ii = 0; ii < bufLen; ii++) {

            if (((buf[ii] & 0xFF) < (byte) '0') || ((buf[ii] & 0xFF) > (byte) '9')) {
                buf[jj++] = buf[ii];
            }
        }

        return (jj);
    }

    /**
     * Lowercases and removes digits in one pass; subtracting ('A' - 'a'), which is -32, adds 32.
     */
    private int rmDigitsCaps(byte[] buf, int bufLen) {

        int ii;
        int jj = 0;

        for (ii = 0; ii < bufLen; ii++) {

            if ((buf[ii] & 0xFF) >= (byte) 'A' && (buf[ii] & 0xFF) <= (byte) 'Z') {
                buf[jj++] = (byte) (buf[ii] - (byte) ('A' - 'a'));
            } else if (((buf[ii] & 0xFF) < (byte) '0') || ((buf[ii] & 0xFF) > (byte) '9')) {
                buf[jj++] = buf[ii];
            }
        }

        return (jj);
    }

    /**
     * Collapses runs, lowercases and removes digits in one pass. Runs are detected on the raw
     * bytes, so 'A' and 'a' do not form one run, and a removed digit still ends a run; for
     * example, "aaa1a" gives "aaaa".
     */
    private int rmDigitsCapsTriDup(byte[] buf, int bufLen) {

        int curr_i = 0;
        int dupCount = -1;
        int bufLen2 = 0;
        byte curr_c = buf[0];

        while (curr_i < bufLen) {

            if (curr_c == buf[curr_i]) {
                dupCount++;

                if (dupCount == 3) {
                    do {
                        curr_i++;
                    } while (((curr_i) < bufLen) && (curr_c == buf[curr_i]));
                    dupCount = 0;
                }
            } else {
                dupCount = 0;
            }

            if (curr_i >= bufLen) {
                break;
            }

            curr_c = buf[curr_i];

            if ((buf[curr_i] & 0xFF) >= (byte) 'A' &&
                (buf[curr_i] & 0xFF) <= (byte) 'Z') {
                buf[bufLen2++] = (byte) (buf[curr_i++] - (byte) ('A' - 'a'));
            } else if ((buf[curr_i] & 0xFF) >= (byte) '0' &&
                       (buf[curr_i] & 0xFF) <= (byte) '9') {
                curr_i++;
            } else {
                buf[bufLen2++] = buf[curr_i++];
            }
        }

        return (bufLen2);
    }


    /**
     * Does the same work as rmDigitsCapsTriDup and also turns tab, LF and CR into spaces.
     */
    private int rmDigitsCapsTriDupBlks(byte[] buf, int bufLen) {

        int curr_i = 0;
        int dupCount = -1;
        int bufLen2 = 0;
        byte curr_c = buf[0];

        while (curr_i < bufLen) {

            if (curr_c == buf[curr_i]) {
                dupCount++;

                if (dupCount == 3) {
                    do {
                        curr_i++;
                    } while (((curr_i) < bufLen) && (curr_c == buf[curr_i]));

                    dupCount = 0;
                }
            } else {
                dupCount = 0;
            }

            if (curr_i >= bufLen) {
                break;
            }

            curr_c = buf[curr_i];

            if ((buf[curr_i] & 0xFF) >= (byte) 'A' &&
                (buf[curr_i] & 0xFF) <= (byte) 'Z') {

                buf[bufLen2++] = (byte) (buf[curr_i++] - (byte) ('A' - 'a'));

            } else if ((buf[curr_i] & 0xFF) == (byte) '\t'
                       || (buf[curr_i] & 0xFF) == (byte) '\n'
                       || (buf[curr_i] & 0xFF) == (byte) '\r') {

                buf[bufLen2++] = (byte) ' ';
                curr_i++;

            } else if ((buf[curr_i] & 0xFF) >= (byte) '0' &&
                       (buf[curr_i] & 0xFF) <= (byte) '9') {

                curr_i++;

            } else {
                buf[bufLen2++] = buf[curr_i++];
            }
        }

        return (bufLen2);
    }

    /**
     * Turns tab, LF and CR into spaces in place; the length never changes.
     */
    private int rmBlks(byte[] buf, int bufLen) {

        int ii;
        int jj = 0;

        for (ii = 0; ii < bufLen; ii++) {
            if ((buf[ii] & 0xFF) == (byte) '\t' || (buf[ii] & 0xFF) == (byte) '\n' ||
                (buf[ii] & 0xFF) == (byte) '\r') {
                buf[jj++] = (byte) ' ';
            } else {
                buf[jj++] = buf[ii];
            }
        }

        return (jj);
    }

    private int preprocessFacs(byte[] myb, int x) {

        // The values listed below run their named pass or combined pass. Any other value runs one
        // pass for each set bit, in the order 0x8 run collapse, 0x4 lowercase, 0x2 digit removal,
        // 0x1 blank mapping; for example, 12 runs rmTricarDups and then rmCaps.
        switch (profileData.preprocessbitmap) {
        case 1:
            x = rmTricarDups(myb, x);
            break;
        case 2:
            x = rmCaps(myb, x);
            break;
        case 4:
            x = rmDigits(myb, x);
            break;
        case 6:
            x = rmDigitsCaps(myb, x);
            break;
        case 7:
            x = rmDigitsCapsTriDup(myb, x);
            break;
        case 8:
            x = rmBlks(myb, x);
            break;
        case 15:
            x = rmDigitsCapsTriDupBlks(myb, x);
            break;
        default:

            if ((profileData.preprocessbitmap & 0x8) != 0) {
                x = rmTricarDups(myb, x);
            }

            if ((profileData.preprocessbitmap & 0x4) != 0) {
                x = rmCaps(myb, x);
            }

            if ((profileData.preprocessbitmap & 0x2) != 0) {
                x = rmDigits(myb, x);
            }

            if ((profileData.preprocessbitmap & 0x1) != 0) {
                x = rmBlks(myb, x);
            }
        }

        return (x);
    }

    float[] get_lprobs_mgroupeval() {

        // Pending integer sums from the last slice are moved to floats first.
        int2float();

        // The unique-character sums are rebuilt from the counts on every call, so calling this
        // again does not add them twice.
        for (int i = 0; i < mg_eval.nb_mods_facts; i++) {
            mg_eval.uilprobs[i] = 0;
            mg_eval.uilp_counts[i] = 0;
        }

        // add the contribution of unique characters not counted by each model
        for (int i = 0; i < UCHR_MAX; i++) {

            // Each byte value has a table of (model, fact, uilp) entries. For each entry, the
            // occurrences of the byte that neither the model nor its fact scored are weighted by
            // uilp; for example, 10 occurrences with 6 scored by the model and 1 by its fact leave
            // 3.
            int tlen = mg_eval.ulp_acs.tlens[i];
            MgeUAElem[] table = mg_eval.ulp_acs.tables[i];

            for (int ii = 0; ii < tlen; ii++) {

                int model = table[ii].model & 0xFFFF;
                int fact = table[ii].fact & 0xFFFF;
                int uilp_count = 0;

                if (model == fact) {
                    uilp_count =
                            mg_eval.uni_counts[i] - mg_eval.models_chrs_counts[model][i];
                } else {
                    uilp_count =
                            mg_eval.uni_counts[i] - (mg_eval.models_chrs_counts[model][i] + mg_eval.models_chrs_counts[fact][i]);
                }

                mg_eval.uilprobs[model] += uilp_count * (table[ii].uilp & 0xFF);
                mg_eval.uilp_counts[model] += uilp_count;
            }
        }

        for (int i = 0; i < mg_eval.nb_models; i++) {
            float xlp_f = mg_eval.lprobs[i];

            if (mg_eval.uilp_counts[i] != 0) {
                xlp_f += int2float_lp(mg_eval.uilprobs[i],
                                      profileData.umg.models_lpmin[i],
                                      profileData.umg.models_grad[i],
                                      mg_eval.uilp_counts[i]);
            }

            // penalize unevaluated bytes and normalize
            xlp_f += EPSILON_LPROB * (mg_eval.tot_nb_lprobs - mg_eval.lp_counts[i] - mg_eval.uilp_counts[i]);
            mg_eval.out_lprobs[i] = xlp_f / mg_eval.tot_nb_lprobs;
        }

        mg_eval.filter_utf8(profileData);

        // The returned array is the evaluator's own field, not a copy, so getResult writes its 1e7
        // exclusions into it.
        return (mg_eval.out_lprobs);
    }

    float calcul_ratio(float[] fs) {

        int nbm = profileData.nb_models;
        // 1e7 is the same sentinel getResult uses to exclude models; the strict less-than test
        // means an excluded model is never chosen.
        float fmin = (float) (1e7);
        int imin = -1;

        // A null array returns -1 and leaves bestIndex and bestRatio unchanged.
        if (fs == null) {
            return (float) (-1.0);
        }

        for (int i = 0; i < nbm; i++) {

            if (fs[i] < fmin) {
                imin = i;
                fmin = fs[i];
            }
        }

        bestIndex = imin;

        if (bestIndex >= 0 && bestIndex < nbm) {
            bestRatio = calcul_ratio_mdl(fs, bestIndex);
        } else {
            bestRatio = (float) (-1.0);
        }

        return (bestRatio);
    }

    /**
     * Computes 1 / sum of exp(fs[mdl] - fs[i]), which equals exp(-fs[mdl]) / sum of exp(-fs[i]),
     * so the ratios over all models add up to 1. For example, scores 1 and 2 give about 0.731 and
     * 0.269. A model at 1e7 gets about 0, because its own sum overflows to infinity.
     */
    float calcul_ratio_mdl(float[] fs, int mdl) {
        float r = (float) (0.0);

        for (int i = 0; i < mg_eval.nb_models; i++) {
            r += (float) (Math.exp(fs[mdl] - fs[i]));
        }

        r = 1 / r;

        return (r);
    }

    /**
     * Ratios are taken over all models at once, so excluding a model with 1e7 passes its share to
     * the models that remain.
     */
    Object[][] getResult(String lang, String charset) {

        float[] fs = get_lprobs_mgroupeval();
        int nb_models = profileData.nb_models;

        // Sieve models
        if (lang != null) {
            for (int i = 0; i < nb_models; i++) {
                String model =
                        new String(profileData.models[i].name);

                // The language is the part of the name before the first underscore and the charset
                // is the part after it. A non-null lang takes precedence, and charset is used only
                // when lang is null.
                if (!lang.equalsIgnoreCase(model.substring(0,
                                                           model.indexOf('_')))) {
                    fs[i] = (float) (1e7);
                }
            }
        } else if (charset != null) {
            for (int i = 0; i < nb_models; i++) {
                String model =
                        new String(profileData.models[i].name);

                if (!charset.equalsIgnoreCase(model.substring(model.indexOf('_')
                                + 1))) {
                    fs[i] = (float) (1e7);
                }
            }
        }

        Object[][] res = new Object[nb_models][2];

        for (int i = 0;
                        i < nb_models; i++) {
            res[i][0] =
                            new String(profileData.models[i].name);
            // Rows follow the order of profileData.models until optModels rewrites and reorders
            // them.
            res[i][1] = new Float(calcul_ratio_mdl(fs, i));
        }

        optModels(res);

        return res;
    }

    boolean isAL16UTF16LE() {
        return mg_eval.isAL16UTF16LE();
    }

    boolean isBOMAL16UTF16() {
        return mg_eval.isBOMAL16UTF16();
    }

    int promote_demote(int cs_id) {
        return mg_eval.promote_demote(cs_id);
    }

    boolean isCharsetSupported(String c) {

        // Uppercasing with Locale.US keeps language-specific case rules from changing charset
        // names before the lookup.
        return profileData.supportedCharset.contains(c.toUpperCase(Locale.US));
    }

    boolean isCharsetInProfile(String c) {

        for (int i = 0; i < profileData.nb_models; i++) {

            // Unlike isCharsetSupported, this compares the name from index 3 exactly, so case
            // matters.
            if (c.equals(String.valueOf(profileData.models[i].name).substring(
                                     3))) {
                return true;
            }
        }

        return false;
    }

    boolean isLangInProfile(String lang) {

        for (int i = 0; i < profileData.nb_models; i++) {
            if (lang.equals(String.valueOf(profileData.models[i].name).substring(
                                     0, 2))) {
                return true;
            }
        }

        return false;
    }

    boolean isSampledEnough() {
        // Counts only since the last reset or getInstance.
        return byteCounter >= MIN_SAMPLING_LEN;
    }

    ///// NON PROFILE MANAGEMENT

    private static Object readObj(String objname) {
        // Prefers the thread's context class loader and falls back to the system loader when it is
        // absent. ClassLoader.getResource takes names without a leading slash, so one is stripped
        // first.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        URL url;
        if (cl != null) {
            if (objname.startsWith("/")) {
                objname = objname.substring(1);
            }
            url = cl.getResource(objname);
        } else {
            url = ClassLoader.getSystemResource(objname);
        }

        if (url == null) {
            return null;
        }

        InputStream is;
        ObjectInputStream ois;
        Object obj = null;
        try {
            is = url.openStream();
            ois = new ObjectInputStream(is);
            obj = ois.readObject();
            ois.close();
            is.close();
        } catch (IOException ex) {
            // Checked read and class errors are rethrown as unchecked exceptions, keeping only the
            // message.
            throw new RuntimeException("IOException: " + ex.getMessage());

        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("ClassNotFound: " + ex.getMessage());
        }
        return (obj);
    }

    //////////////////// UTILS

    private void swap(Object[][] a, int i, int j) {

        // Swaps the name and ratio of two rows, storing names as Strings.
        String tempS = a[i][0].toString();
        Float tempF = (Float) a[i][1];

        a[i][0] = a[j][0].toString();
        a[i][1] = a[j][1];
        a[j][0] = tempS;
        a[j][1] = tempF;
    }

    /**
     * Quicksort with a middle pivot that orders rows by ratio, highest first: i skips rows above
     * the pivot and j skips rows below it. It needs left and right to be valid row indices.
     */
    private void quickSortRatio(Object[][] res, int left, int right) {

        int i = left;
        int j = right;
        Float pivot = (Float) res[(left + right) / 2][1];

        while (true) {
            while (((Float) res[i][1]).compareTo(pivot) > 0) {
                i = i + 1;
            }

            while (((Float) res[j][1]).compareTo(pivot) < 0) {
                j = j - 1;
            }

            if (i >= j) {
                break;
            }

            swap(res, i, j);
            i = i + 1;
            j = j - 1;
        }

        if (left < (i - 1)) {
            quickSortRatio(res, left, i - 1);
        }

        if ((j + 1) < right) {
            quickSortRatio(res, j + 1, right);
        }
    }

    /**
    * optimize models, merge models with same language and same charset.
    */
    private void optModels(Object[][] res) {
        // A single row is returned unchanged, neither normalized nor sorted.
        if (res.length > 1) {
            OraBoot ob = OraBoot.getInstance();
            for (int i = 0; i < res.length; i++) {
                String m = (String) res[i][0];
                int pos = m.indexOf('_');
                String l = m.substring(0, pos);
                String c = m.substring(pos + 1);

                // A model with an empty charset keeps -1, which is then passed to getCharSetName.
                int csid = -1;
                if (!c.equals("")) {
                    // The charset name is resolved to an id and may then be changed by
                    // promote_demote, which is how different model charsets can end up with the
                    // same name.
                    csid = Integer.parseInt(ob.getCharSetId(c));
                    csid = promote_demote(csid);

                    // AL16UTF16 is reported as its little-endian id when the evaluator detected
                    // little-endian data without a BOM, except for the languages ja, ko, zh and
                    // zt.
                    if (csid == CS_AL16UTF16 && isAL16UTF16LE() &&
                        !isBOMAL16UTF16() && !l.equals("ja") &&
                        !l.equals("ko") && !l.equals("zh") &&
                        !l.equals("zt"))
                        csid = CS_AL16UTF16LE;
                }
                c = ob.getCharSetName(Integer.toString(csid));
                String lc = l + "_" + c;
                res[i][0] = (lc == null) ? "" : lc;
            }

            // Merges runs of adjacent rows with equal names, adding up their ratios and writing
            // one row per run at index j. For example, [A .2, A .3, B .5] becomes [A .5, B .5]
            // with j = 2.
            int j = 0;
            for (int i = 1; i < res.length; i++) {
                if (res[i - 1][0].equals(res[i][0])) {
                    res[i][1] =
                            (Float) res[i][1] + (Float) res[i - 1][1];
                    if (i == res.length - 1) {
                        res[j][0] = res[i][0];
                        res[j][1] = res[i][1];
                        j++;
                    }
                } else {
                    res[j][0] = res[i - 1][0];
                    res[j][1] = res[i - 1][1];
                    j++;
                    if (i == res.length - 1) {
                        res[j][0] = res[i][0];
                        res[j][1] = res[i][1];
                        j++;
                    }
                }
            }

            // Rows left over after merging are filled with the "_" placeholder and a ratio of 0.
            for (int i = j; i < res.length; i++) {
                res[i][0] = EMPTY_LANG_CS;
                res[i][1] = new Float(0);
            }

            // The final sort puts the highest ratio first.
            quickSortRatio(res, 0, res.length - 1);
        }
    }

    private static final String EMPTY_LANG_CS = "_";

    /**
     * Charset ids compared with the result of promote_demote in optModels.
     */
    private static final int CS_AL16UTF16 = 2000;

    private static final int CS_AL16UTF16LE = 2002;
}
