package ir.mivavia.silent

/**
 * Inherits all behaviour from MivaviaWidget unchanged.
 */
class SquareWidget : MivaviaWidget()
