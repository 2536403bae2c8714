package ir.mivavia.silent

/**
 * Declares no members of its own; all behaviour comes from MivaviaWidget.
 */
class EightWidget : MivaviaWidget()
