package oracle.i18n.lcsd;

import java.io.Serializable;
import java.util.HashSet;

import oracle.i18n.util.GDKOracleMetaData;

/**
 * The trained profile that Profile reads: the models, and a byte automaton
 * over trigrams whose leaves carry each model's quantized cost.
 */
class ProfileData implements Serializable {

    static final long serialVersionUID = GDKOracleMetaData.getOracleVersionID();

    int nb_models;
    int nb_facts;
    CmgModel[] models;

    // internal states: 0 is the dense root, the others are sparse
    int nb_istates;
    CmgIState[] istates;
    byte[] istates_chrs;
    int[] istates_dnxts;

    // leaf states (trigrams), numbered from nb_istates on
    short[] def_so;
    byte[] lstates_nb_vals;
    int[] lstates_vals_offs;
    byte[] lstates_model_no;
    byte[] lstates_lprob;

    int preprocessbitmap;
    CmgUniModels umg;
    HashSet<String> supportedCharset;

    /** A model: "ll_CHARSET", its fact and its trigram costs' scale. */
    static class CmgModel implements Serializable {
        char[] name;
        int fact_id = -1;
        float lpmin;
        float grad;
    }

    /** Each model's quantized cost per byte value, -1 for none. */
    static class CmgUniModels implements Serializable {
        float[] models_lpmin;
        float[] models_grad;
        short[][] models_uilp;
    }
}
