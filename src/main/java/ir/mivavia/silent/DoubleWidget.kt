package ir.mivavia.silent

/**
 * Adds nothing to MivaviaWidget; all behaviour is inherited.
 */
class DoubleWidget : MivaviaWidget()
