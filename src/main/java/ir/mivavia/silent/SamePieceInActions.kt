package ir.mivavia.silent

// Matches pieces that share the given piece's key.
internal class SamePieceInActions(private val piece: CalendarPiece) : Function1<CalendarPiece, Boolean> {
    /**
     * Compares keys only, so edited copies of a piece still match.
     */
    override fun invoke(it: CalendarPiece): Boolean { return it.key == piece.key }
}
