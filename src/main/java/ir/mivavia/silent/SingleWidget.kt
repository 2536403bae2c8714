package ir.mivavia.silent

/**
 * Adds nothing; all behaviour comes from MivaviaWidget.
 */
class SingleWidget : MivaviaWidget()
