/*
 * Builds a widget news ticker as a flipper of RemoteViews pages that together form one seamless,
 * repeating strip. bind splits the text on '◆' into titles and pieces() turns each title into
 * visually ordered, direction-isolated chunks. The titles are repeated until the strip spans two
 * screens, and gap() stretches each separator so the strip fills a whole number of pages exactly.
 * Each page shows a two-screen slice of the strip, offset by a drift taken from
 * NewsTimeline.position. When any piece has a link, the piece offsets and links go to
 * NewsLinks.bind.
 */
package ir.mivavia.silent

import android.content.Context
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ScaleXSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import java.text.Bidi
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Renders the news ticker as a flipper of fixed-width RemoteViews pages.
object NativeNewsStrip {
  // The gap between titles: one blank character gap() stretches; a plain space, as the single-line tile never wraps.
  private const val separator = " "
  /**
   * Lays out the runs with Bidi, using the paragraph direction that rtl selects, then puts the
   * runs into visual order with reorderVisually. Each run is then packed greedily from
   * word-plus-trailing-space tokens, so a single token longer than 64 units still becomes a chunk
   * of its own.
   */
  private fun pieces(title: String, rtl: Boolean): List<String> {
    val bidi = Bidi(title, if (rtl) Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT else Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
    val levels = ByteArray(bidi.runCount) { bidi.getRunLevel(it).toByte() }
    val order = Array(bidi.runCount) { it }
    Bidi.reorderVisually(levels, 0, order, 0, order.size)
    val out = ArrayList<String>()
    // Split each run into chunks of at most 64 UTF-16 units where possible.
    for (r in order) {
      val visualRtl = bidi.getRunLevel(r) % 2 != 0
      val part = title.substring(bidi.getRunStart(r), bidi.getRunLimit(r))
      val chunks = ArrayList<String>()
      var current = ""
      for (token in Regex("\\S+\\s*|\\s+").findAll(part)) {
        // The isNotEmpty check stops an empty chunk from being emitted when the first token alone
        // exceeds 64.
        if (current.isNotEmpty() && current.length + token.value.length > 64) {
          chunks.add(current)
          current = ""
        }
        current += token.value
      }
      if (current.isNotEmpty()) chunks.add(current)
      // Chunks of an odd-level (RTL) run are emitted in reverse, so they read correctly when
      // placed left to right.
      for (text in if (visualRtl) chunks.asReversed() else chunks) {
        val mark = if (visualRtl) "\u2067" else "\u2066"
        // Each chunk is wrapped in an LRI or RLI isolate closed by PDI, and its plain spaces
        // become no-break spaces.
        out.add(mark + text.replace(' ', '\u00A0') + "\u2069")
      }
    }
    return out
  }

  fun bind(
    c: Context,
    v: RemoteViews,
    textId: Int,
    fontId: Int,
    flipperId: Int,
    text: String,
    width: Int,
    height: Int,
    color: Int,
    size: Float,
  ) {
    val density = c.resources.displayMetrics.density
    val w = width.coerceIn(20, 1600)
    val h = height.coerceIn(18, 1600)
    // fontScale is floored at 1, so it can only enlarge the text. The result is capped at 70% of
    // the height: size 14, scale 1.3 and height 20 give min(18.2, 14) = 14, then times density.
    val requested = size * c.resources.configuration.fontScale.coerceAtLeast(1f)
    val textPx = min(requested, h * 0.70f) * density

    val measure = TextView(c).apply {
      typeface = c.resources.getFont(R.font.iransans)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
    }
    val paint = TextPaint(measure.paint)
    val rtl = WidgetPages.newsRtl(c, text)
    // Empty or blank input still yields one block of " ", so the width and division steps below
    // never see zero blocks.
    val titles = text.split('◆').map(ContinuousTicker::line).filter(String::isNotEmpty).ifEmpty { listOf(" ") }
    val shapedTitles = titles.map { pieces(it, rtl) }
    val blocks = shapedTitles.toMutableList()
    val baseBlocks = blocks.toList()
    val sep = Layout.getDesiredWidth(separator, paint).coerceAtLeast(1f)
    // Every block's width includes one separator, so glyphSpan() removes sep once per block.
    fun blockW(block: List<String>) = block.sumOf { Layout.getDesiredWidth(it, paint).toDouble() } + sep
    fun naturalW() = blocks.sumOf(::blockW)
    fun glyphSpan() = naturalW() - sep * blocks.size

    // The ticker width is at least w and 384, or the natural width counted in 96·density units. It
    // then goes through ContinuousTicker.extent, and the resulting name must match existing
    // layouts, which the check calls enforce.
    val tickerWidth = max(
      w,
      max(384, ceil(naturalW() / (96 * density)).toInt()),
    ).let(ContinuousTicker::extent)
    val screenPx = (tickerWidth * density).roundToInt()
    val tileW = screenPx * 2

    // Short issues repeat the whole issue rather than leaving an island.
    while (naturalW() < tileW) blocks.addAll(baseBlocks)

    val natural = naturalW()
    // At least two pages, so cycle ≥ tileW ≥ natural. For example, screenPx 1000 and natural 2300
    // give 3 pages and a cycle of 3000.
    val pages = ceil(natural / screenPx).toInt().coerceAtLeast(2)
    val cycle = pages.toDouble() * screenPx
    val excess = cycle - glyphSpan()
    val gapCache = mutableMapOf<Int, CharSequence>()
    var separatorIndex = 0
    fun gap(): CharSequence {
      // Each separator's share is a difference of rounded cumulative shares, so the shares sum to
      // exactly round(excess). For example, excess 10 over 3 blocks gives 3, 4, 3.
      val target = ((separatorIndex + 1) * excess / blocks.size).roundToInt() -
        (separatorIndex * excess / blocks.size).roundToInt()
      separatorIndex++
      return gapCache.getOrPut(target) {
        // Binary-search a horizontal scale for the inter-title separator so
        // the block lands on the excess the tile needs.
        var lo = 0f
        // The upper bound is twice target plus sep, and 24 halvings narrow the scale. The search
        // assumes that width grows with scale, and it keeps the closest width seen.
        var hi = (target + sep) * 2f
        var best: CharSequence = ""
        var bestError = Float.MAX_VALUE
        repeat(24) {
          val scale = (lo + hi) / 2f
          val candidate = SpannableString(separator).apply {
            setSpan(ScaleXSpan(scale), length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          }
          val actual = Layout.getDesiredWidth(candidate, paint)
          if (abs(actual - target) < bestError) {
            best = candidate
            bestError = abs(actual - target)
          }
          if (actual < target) lo = scale else hi = scale
        }
        best
      }
    }

    // RTL puts the gap before each block, LTR after it.
    val textUrlOwner: Map<String, String> = NewsData.read(c).associate { ContinuousTicker.line(it.title) to it.link }
    // Blocks repeat the titles in order, so block i belongs to titles[i % titles.size]. Titles
    // with no matching news item get "".
    val blockLinks = (blocks.indices).map { i ->
      val owner = titles[i % titles.size]
      textUrlOwner[owner] ?: ""
    }
    val strip = ArrayList<CharSequence>()
    val stripOwners = ArrayList<String>()
    // RTL walks the blocks from last to first, so the repeated strip reads correctly from the
    // right.
    for (block in if (rtl) (blocks.indices).reversed() else blocks.indices) {
      if (rtl) { strip.add(gap()); stripOwners.add("") }
      strip.addAll(blocks[block])
      stripOwners.addAll(List(blocks[block].size) { blockLinks[block] })
      if (!rtl) { strip.add(gap()); stripOwners.add("") }
    }

    // Prefix sums of piece widths, with starts[0] = 0, so piece i spans starts[i] to starts[i +
    // 1].
    val starts = DoubleArray(strip.size + 1)
    strip.forEachIndexed { i, piece -> starts[i + 1] = starts[i] + Layout.getDesiredWidth(piece, paint) }
    // Close the last segment exactly at the cycle length.
    starts[strip.size] = cycle

    val travelled = NewsTimeline.position(c) * 0.024 * density
    // Double modulo keeps drift in [0, cycle) even when travelled is negative.
    val drift = ((travelled % cycle) + cycle) % cycle
    val motion = RemoteViews(
      c.packageName,
      c.resources.getIdentifier(
        "ticker_motion_${if (rtl) "rtl" else "ltr"}_$tickerWidth",
        "layout",
        c.packageName,
      ).also { check(it != 0) },
    )
    motion.setContentDescription(R.id.ticker_pages, text)
    for (page in 0 until pages) {
      // RTL counts pages back from the cycle end, less one screen and the widget width, moving the
      // opposite way to the drift.
      val reference = if (rtl) cycle - screenPx - w * density - screenPx.toDouble() * page - drift
      else page.toDouble() * screenPx + drift
      val position = ((reference % cycle) + cycle) % cycle
      val lane = ArrayList<CharSequence>()
      var leftPadding = 0.0
      // position < cycle and tileW ≤ cycle, so copies of the strip up to the third always cover
      // the window.
      for (repeat in 0..2) {
        for (i in 0 until strip.size) {
          val pieceStart = starts[i] + repeat * cycle
          val pieceEnd = starts[i + 1] + repeat * cycle
          if (pieceEnd <= position || pieceStart >= position + tileW) continue
          if (lane.isEmpty()) leftPadding = pieceStart - position
          lane.add(strip[i])
        }
      }
      val spanned = SpannableStringBuilder().also { out ->
        // The plain-text append drops spans, so ScaleXSpans are copied
        // across explicitly.
        for (piece in lane) {
          val before = out.length
          out.append(piece.toString())
          if (piece is Spanned) {
            piece.getSpans(0, piece.length, ScaleXSpan::class.java).forEach { span ->
              out.setSpan(
                ScaleXSpan(span.scaleX),
                before + piece.getSpanStart(span),
                before + piece.getSpanEnd(span),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
              )
            }
          }
        }
      }
      // One textSize of slack is added to the measured width.
      val visibleWidth = ceil(Layout.getDesiredWidth(spanned, paint) + paint.textSize).toInt()
      val left = leftPadding.roundToInt()
      // Every page is a left-to-right tile; padding places the visible slice.
      val content = RemoteViews(
        c.packageName,
        c.resources.getIdentifier("ticker_native_ltr_$tickerWidth", "layout", c.packageName)
          .also { check(it != 0) },
      )
      content.setTextViewText(R.id.ticker_native_text, spanned)
      content.setTextColor(R.id.ticker_native_text, color)
      content.setTextViewTextSize(R.id.ticker_native_text, TypedValue.COMPLEX_UNIT_PX, paint.textSize)
      // The right padding fills what is left of the two-screen tile after the left offset and the
      // text.
      content.setViewPadding(R.id.ticker_native_text, left, 0, tileW - left - visibleWidth, 0)
      motion.addView(R.id.ticker_pages, content)
    }
    // Start the flipper on the first page.
    motion.setInt(R.id.ticker_pages, "setDisplayedChild", 0)

    v.setViewVisibility(textId, View.GONE)
    if (fontId != 0) v.setViewVisibility(fontId, View.GONE)
    v.setViewVisibility(flipperId, View.VISIBLE)
    // Previous pages are cleared before the new motion view is added.
    v.removeAllViews(flipperId)
    v.setContentDescription(flipperId, null)
    v.addView(flipperId, motion)
    if (stripOwners.any(String::isNotBlank)) {
      // Per-segment click targets.
      NewsLinks.bind(c, v, flipperId, rtl, w * density, cycle, starts, stripOwners)
    }
  }

}
