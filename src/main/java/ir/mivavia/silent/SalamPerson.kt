package ir.mivavia.silent

/** شخصِ مخاطبِ یک سلام: نام فارسی و متن عربی */
data class SalamPerson(
    val name: String,
    val arabic: String,
)
