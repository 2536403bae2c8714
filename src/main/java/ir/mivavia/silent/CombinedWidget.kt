package ir.mivavia.silent

/**
 * Subclass with no behaviour of its own beyond MivaviaWidget.
 */
class CombinedWidget : MivaviaWidget()
