package oracle.i18n.lcsd;

/**
 * The quantized cost of one byte value for one model.
 */
class MgeUAElem {
    short model;
    short fact;
    byte uilp;
}
