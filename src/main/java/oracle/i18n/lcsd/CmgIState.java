package oracle.i18n.lcsd;

import java.io.Serializable;

/**
 * An internal state of the profile's automaton: the root is dense
 * (so_offset 0, next states from istates_dnxts[dnxts]); a sparse state's
 * children stand in istates_chrs[chrs .. chrs + nb_chrs) and are numbered
 * so_offset + index.
 */
class CmgIState implements Serializable {
    int so_offset;
    int dnxts;
    int chrs;
    int nb_chrs;
}
