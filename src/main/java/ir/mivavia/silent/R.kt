/*
 * Maps resource names to fixed Int identifiers, grouped into nested objects named after Android
 * resource types: font, anim, color, drawable, id, layout, mipmap, raw, string, style and xml.
 * Nothing here computes anything or holds mutable state; every member is a read-only Int set from
 * a literal, so reading one has no ordering requirement and no side effect. Platform resource
 * lookups resolve such an Int by number, not by name, so each value has to agree with the resource
 * table packaged with the app. Within each nested object the values rise by exactly one per entry,
 * following the text sort order of the names, which is why a suffix such as _10 lands before _2.
 */
package ir.mivavia.silent

/**
 * Top-level holder whose nested objects act as namespaces. The same simple name can appear in
 * several of them with unrelated values. widget_combined is 2131100387 in layout, 2131296259 in
 * string and 2131427328 in xml. ic_launcher is 2130903058 in drawable and 2131165184 in mipmap.
 * countdown_cell is 2131034154 in id and 2131099705 in layout. The qualifying object, not the bare
 * name, decides which resource a caller gets, so an import or a qualifier changed by mistake
 * silently swaps in another resource of a different type.
 */
object R {
  /**
   * Holds a single font entry. Its value, 2130968576, is higher than the first anim value,
   * 2130771968, even though font is declared first. The order of the nested objects in this file
   * therefore says nothing about how their numeric ranges compare, and no range should be inferred
   * from a group's position.
   */
  object font {
    @JvmField
    val iransans: Int = 2130968576
  }

  /**
   * Holds 83 entries running without gaps from 2130771968 to 2130772050. The first eight are the
   * credits_ and page_ transition pairs. The remaining 75 are three ticker_move_ families of 25
   * each, one for each of the directions ltr, rtl and up.
   */
  object anim {
    /**
     * Each _in sorts one step before its matching _out because "i" comes before "o". Here
     * credits_up_in is 2130771968 and credits_up_out is 2130771969, so in general X_out = X_in + 1
     * for every pair in this group.
     */
    @JvmField
    val credits_up_in: Int = 2130771968

    @JvmField
    val credits_up_out: Int = 2130771969

    /**
     * Three page_ families (right, side and up) follow the credits pair, each as an in/out couple.
     * page_right_in is 2130771970 and page_up_out is 2130771975, filling the six numbers before
     * the first ticker entry at 2130771976.
     */
    @JvmField
    val page_right_in: Int = 2130771970

    @JvmField
    val page_right_out: Int = 2130771971

    @JvmField
    val page_side_in: Int = 2130771972

    @JvmField
    val page_side_out: Int = 2130771973

    @JvmField
    val page_up_in: Int = 2130771974

    @JvmField
    val page_up_out: Int = 2130771975

    /**
     * The 25 numeric suffixes sort as text, not as numbers: 1024, 112, 128, 1280, 160, 1600, 192,
     * and so on, with 96 last. As a result, ticker_move_ltr_112 (2130771977) sits one above
     * ticker_move_ltr_1024 (2130771976). Picking an entry for a given size means naming it; adding
     * a size's rank in the numeric order to the family's first value lands on the wrong entry.
     */
    @JvmField
    val ticker_move_ltr_1024: Int = 2130771976

    @JvmField
    val ticker_move_ltr_112: Int = 2130771977

    @JvmField
    val ticker_move_ltr_128: Int = 2130771978

    @JvmField
    val ticker_move_ltr_1280: Int = 2130771979

    @JvmField
    val ticker_move_ltr_160: Int = 2130771980

    @JvmField
    val ticker_move_ltr_1600: Int = 2130771981

    @JvmField
    val ticker_move_ltr_192: Int = 2130771982

    @JvmField
    val ticker_move_ltr_224: Int = 2130771983

    @JvmField
    val ticker_move_ltr_256: Int = 2130771984

    @JvmField
    val ticker_move_ltr_288: Int = 2130771985

    @JvmField
    val ticker_move_ltr_32: Int = 2130771986

    @JvmField
    val ticker_move_ltr_320: Int = 2130771987

    @JvmField
    val ticker_move_ltr_352: Int = 2130771988

    @JvmField
    val ticker_move_ltr_384: Int = 2130771989

    @JvmField
    val ticker_move_ltr_416: Int = 2130771990

    @JvmField
    val ticker_move_ltr_448: Int = 2130771991

    @JvmField
    val ticker_move_ltr_48: Int = 2130771992

    @JvmField
    val ticker_move_ltr_480: Int = 2130771993

    @JvmField
    val ticker_move_ltr_512: Int = 2130771994

    @JvmField
    val ticker_move_ltr_64: Int = 2130771995

    @JvmField
    val ticker_move_ltr_640: Int = 2130771996

    @JvmField
    val ticker_move_ltr_768: Int = 2130771997

    @JvmField
    val ticker_move_ltr_80: Int = 2130771998

    @JvmField
    val ticker_move_ltr_896: Int = 2130771999

    @JvmField
    val ticker_move_ltr_96: Int = 2130772000

    /**
     * The rtl family repeats the same 25 suffixes in the same order, starting 25 above the ltr
     * family. For every size, ticker_move_rtl_N = ticker_move_ltr_N + 25. For N = 512 that is
     * 2130771994 + 25 = 2130772019, which matches the value below.
     */
    @JvmField
    val ticker_move_rtl_1024: Int = 2130772001

    @JvmField
    val ticker_move_rtl_112: Int = 2130772002

    @JvmField
    val ticker_move_rtl_128: Int = 2130772003

    @JvmField
    val ticker_move_rtl_1280: Int = 2130772004

    @JvmField
    val ticker_move_rtl_160: Int = 2130772005

    @JvmField
    val ticker_move_rtl_1600: Int = 2130772006

    @JvmField
    val ticker_move_rtl_192: Int = 2130772007

    @JvmField
    val ticker_move_rtl_224: Int = 2130772008

    @JvmField
    val ticker_move_rtl_256: Int = 2130772009

    @JvmField
    val ticker_move_rtl_288: Int = 2130772010

    @JvmField
    val ticker_move_rtl_32: Int = 2130772011

    @JvmField
    val ticker_move_rtl_320: Int = 2130772012

    @JvmField
    val ticker_move_rtl_352: Int = 2130772013

    @JvmField
    val ticker_move_rtl_384: Int = 2130772014

    @JvmField
    val ticker_move_rtl_416: Int = 2130772015

    @JvmField
    val ticker_move_rtl_448: Int = 2130772016

    @JvmField
    val ticker_move_rtl_48: Int = 2130772017

    @JvmField
    val ticker_move_rtl_480: Int = 2130772018

    @JvmField
    val ticker_move_rtl_512: Int = 2130772019

    @JvmField
    val ticker_move_rtl_64: Int = 2130772020

    @JvmField
    val ticker_move_rtl_640: Int = 2130772021

    @JvmField
    val ticker_move_rtl_768: Int = 2130772022

    @JvmField
    val ticker_move_rtl_80: Int = 2130772023

    @JvmField
    val ticker_move_rtl_896: Int = 2130772024

    @JvmField
    val ticker_move_rtl_96: Int = 2130772025

    /**
     * The up family starts a further 25 higher, so ticker_move_up_N = ticker_move_ltr_N + 50. For
     * N = 512 that gives 2130771994 + 50 = 2130772044, matching the listed value. The up family
     * ends the anim range at 2130772050.
     */
    @JvmField
    val ticker_move_up_1024: Int = 2130772026

    @JvmField
    val ticker_move_up_112: Int = 2130772027

    @JvmField
    val ticker_move_up_128: Int = 2130772028

    @JvmField
    val ticker_move_up_1280: Int = 2130772029

    @JvmField
    val ticker_move_up_160: Int = 2130772030

    @JvmField
    val ticker_move_up_1600: Int = 2130772031

    @JvmField
    val ticker_move_up_192: Int = 2130772032

    @JvmField
    val ticker_move_up_224: Int = 2130772033

    @JvmField
    val ticker_move_up_256: Int = 2130772034

    @JvmField
    val ticker_move_up_288: Int = 2130772035

    @JvmField
    val ticker_move_up_32: Int = 2130772036

    @JvmField
    val ticker_move_up_320: Int = 2130772037

    @JvmField
    val ticker_move_up_352: Int = 2130772038

    @JvmField
    val ticker_move_up_384: Int = 2130772039

    @JvmField
    val ticker_move_up_416: Int = 2130772040

    @JvmField
    val ticker_move_up_448: Int = 2130772041

    @JvmField
    val ticker_move_up_48: Int = 2130772042

    @JvmField
    val ticker_move_up_480: Int = 2130772043

    @JvmField
    val ticker_move_up_512: Int = 2130772044

    @JvmField
    val ticker_move_up_64: Int = 2130772045

    @JvmField
    val ticker_move_up_640: Int = 2130772046

    @JvmField
    val ticker_move_up_768: Int = 2130772047

    @JvmField
    val ticker_move_up_80: Int = 2130772048

    @JvmField
    val ticker_move_up_896: Int = 2130772049

    /**
     * This is the highest anim value. Because the numbers are packed with no gaps in name order, a
     * new anim name that sorts before this one cannot take a fresh number without every later
     * entry moving up by one. The packaged resource table has to move in step, or lookups by
     * number would hit a neighbouring animation.
     */
    @JvmField
    val ticker_move_up_96: Int = 2130772050
  }

  /**
   * Holds one color entry, 2130837504. Its asa_ prefix matches the asa_ drawables, but color is a
   * separate namespace, so the two sets never share numbers.
   */
  object color {
    @JvmField
    val asa_icon_green: Int = 2130837504
  }

  /**
   * Holds 119 entries running from 2130903042 to 2130903160 with no gaps. Families by prefix: asa_
   * (6), azan_ (2), date_cell, dialog_pastel, glass_ (6), ic_ (4), menu_ (39), pastel_ (5),
   * separator_ (2), tile_ (5), six plain widget_ backgrounds, and 42 widget_icon_ entries. The
   * plain widget_ backgrounds are split around the widget_icon_ block.
   */
  object drawable {
    /**
     * The six asa_ entries are adaptive_foreground, app_icon, brand, mark, mosque and wordmark, at
     * 2130903042 to 2130903047 in that text order.
     */
    @JvmField
    val asa_adaptive_foreground: Int = 2130903042

    @JvmField
    val asa_app_icon: Int = 2130903043

    @JvmField
    val asa_brand: Int = 2130903044

    @JvmField
    val asa_mark: Int = 2130903045

    @JvmField
    val asa_mosque: Int = 2130903046

    @JvmField
    val asa_wordmark: Int = 2130903047

    /**
     * These two azan_ drawables are unrelated by number to the azan_ sounds in raw. They share
     * only a prefix; raw holds its own numbering from 2131230720.
     */
    @JvmField
    val azan_countdown_back: Int = 2130903048

    @JvmField
    val azan_mosque: Int = 2130903049

    @JvmField
    val date_cell: Int = 2130903050

    @JvmField
    val dialog_pastel: Int = 2130903051

    /**
     * glass_ has six members (active, cell, error, first, hero, second), while pastel_ further
     * down has five with the same names except hero. A lookup that builds a pastel_ counterpart
     * for every glass_ name has no entry to find for glass_hero.
     */
    @JvmField
    val glass_active: Int = 2130903052

    @JvmField
    val glass_cell: Int = 2130903053

    @JvmField
    val glass_error: Int = 2130903054

    @JvmField
    val glass_first: Int = 2130903055

    @JvmField
    val glass_hero: Int = 2130903056

    @JvmField
    val glass_second: Int = 2130903057

    /**
     * This drawable ic_launcher (2130903058) and mipmap.ic_launcher (2131165184) are separate
     * resources with separate numbers. The ic_settings_ pair differs only by its _pastel / _white
     * suffix and sits at 2130903060 and 2130903061.
     */
    @JvmField
    val ic_launcher: Int = 2130903058

    @JvmField
    val ic_notification: Int = 2130903059

    @JvmField
    val ic_settings_pastel: Int = 2130903060

    @JvmField
    val ic_settings_white: Int = 2130903061

    /**
     * The menu_ block has 39 entries from 2130903062 to 2130903100. Every base name used by
     * widget_icon_ (bed, bell, book … worship) also appears here. Eighteen menu_ names have no
     * widget_icon_ counterpart: backup, convert, copy, dhikr, edit, help, language, leaf, news,
     * notes, plus, qibla, search, shopping, sun, travel, wallet and weather.
     */
    @JvmField
    val menu_backup: Int = 2130903062

    @JvmField
    val menu_bed: Int = 2130903063

    @JvmField
    val menu_bell: Int = 2130903064

    @JvmField
    val menu_book: Int = 2130903065

    @JvmField
    val menu_calendar: Int = 2130903066

    /**
     * The two chevrons are adjacent because "left" sorts before "right": menu_chevron_left is
     * 2130903067 and menu_chevron_right is 2130903068. The widget_icon_ chevrons keep the same
     * left-then-right order but interleave with their _pastel variants.
     */
    @JvmField
    val menu_chevron_left: Int = 2130903067

    @JvmField
    val menu_chevron_right: Int = 2130903068

    @JvmField
    val menu_coffee: Int = 2130903069

    @JvmField
    val menu_contacts: Int = 2130903070

    @JvmField
    val menu_convert: Int = 2130903071

    @JvmField
    val menu_copy: Int = 2130903072

    @JvmField
    val menu_dhikr: Int = 2130903073

    @JvmField
    val menu_edit: Int = 2130903074

    @JvmField
    val menu_font: Int = 2130903075

    @JvmField
    val menu_graduation: Int = 2130903076

    @JvmField
    val menu_help: Int = 2130903077

    @JvmField
    val menu_home: Int = 2130903078

    @JvmField
    val menu_language: Int = 2130903079

    @JvmField
    val menu_leaf: Int = 2130903080

    @JvmField
    val menu_moon: Int = 2130903081

    @JvmField
    val menu_news: Int = 2130903082

    @JvmField
    val menu_notes: Int = 2130903083

    @JvmField
    val menu_plus: Int = 2130903084

    @JvmField
    val menu_prayer: Int = 2130903085

    @JvmField
    val menu_qibla: Int = 2130903086

    @JvmField
    val menu_search: Int = 2130903087

    @JvmField
    val menu_settings: Int = 2130903088

    @JvmField
    val menu_shield: Int = 2130903089

    @JvmField
    val menu_shopping: Int = 2130903090

    @JvmField
    val menu_star: Int = 2130903091

    @JvmField
    val menu_stop: Int = 2130903092

    @JvmField
    val menu_sun: Int = 2130903093

    @JvmField
    val menu_timer: Int = 2130903094

    @JvmField
    val menu_travel: Int = 2130903095

    @JvmField
    val menu_wallet: Int = 2130903096

    @JvmField
    val menu_weather: Int = 2130903097

    @JvmField
    val menu_widgets: Int = 2130903098

    @JvmField
    val menu_work: Int = 2130903099

    @JvmField
    val menu_worship: Int = 2130903100

    /**
     * The pastel_ family runs 2130903101 to 2130903105 and has no hero member, unlike glass_.
     */
    @JvmField
    val pastel_active: Int = 2130903101

    @JvmField
    val pastel_cell: Int = 2130903102

    @JvmField
    val pastel_error: Int = 2130903103

    @JvmField
    val pastel_first: Int = 2130903104

    @JvmField
    val pastel_second: Int = 2130903105

    /**
     * separator_horizontal is 2130903106 and separator_vertical is 2130903107; "h" sorts before
     * "v".
     */
    @JvmField
    val separator_horizontal: Int = 2130903106

    @JvmField
    val separator_vertical: Int = 2130903107

    /**
     * The five tile_ entries (active, lilac, mint, peach, sky) run 2130903108 to 2130903112.
     */
    @JvmField
    val tile_active: Int = 2130903108

    @JvmField
    val tile_lilac: Int = 2130903109

    @JvmField
    val tile_mint: Int = 2130903110

    @JvmField
    val tile_peach: Int = 2130903111

    @JvmField
    val tile_sky: Int = 2130903112

    /**
     * Plain widget_ backgrounds are split by the widget_icon_ block because "i" sorts between "g"
     * and "l". widget_glass (2130903113) and widget_green (2130903114) come before the icons;
     * widget_lavender, widget_neo, widget_pastel and widget_smoke (2130903157 to 2130903160) come
     * after.
     */
    @JvmField
    val widget_glass: Int = 2130903113

    @JvmField
    val widget_green: Int = 2130903114

    /**
     * The 42 widget_icon_ entries are 21 pairs of a base icon and its _pastel variant, from
     * 2130903115 to 2130903156. Appending _pastel only extends the base name, and no other name
     * sorts between the two. So widget_icon_X_pastel = widget_icon_X + 1 for every pair, for
     * example bed 2130903115 and bed_pastel 2130903116.
     */
    @JvmField
    val widget_icon_bed: Int = 2130903115

    @JvmField
    val widget_icon_bed_pastel: Int = 2130903116

    @JvmField
    val widget_icon_bell: Int = 2130903117

    @JvmField
    val widget_icon_bell_pastel: Int = 2130903118

    @JvmField
    val widget_icon_book: Int = 2130903119

    @JvmField
    val widget_icon_book_pastel: Int = 2130903120

    @JvmField
    val widget_icon_calendar: Int = 2130903121

    @JvmField
    val widget_icon_calendar_pastel: Int = 2130903122

    /**
     * The pair rule holds across the chevrons too: chevron_left (2130903123), chevron_left_pastel
     * (2130903124), chevron_right (2130903125), chevron_right_pastel (2130903126). "left_pastel"
     * still sorts before "right".
     */
    @JvmField
    val widget_icon_chevron_left: Int = 2130903123

    @JvmField
    val widget_icon_chevron_left_pastel: Int = 2130903124

    @JvmField
    val widget_icon_chevron_right: Int = 2130903125

    @JvmField
    val widget_icon_chevron_right_pastel: Int = 2130903126

    @JvmField
    val widget_icon_coffee: Int = 2130903127

    @JvmField
    val widget_icon_coffee_pastel: Int = 2130903128

    @JvmField
    val widget_icon_contacts: Int = 2130903129

    @JvmField
    val widget_icon_contacts_pastel: Int = 2130903130

    @JvmField
    val widget_icon_font: Int = 2130903131

    @JvmField
    val widget_icon_font_pastel: Int = 2130903132

    @JvmField
    val widget_icon_graduation: Int = 2130903133

    @JvmField
    val widget_icon_graduation_pastel: Int = 2130903134

    @JvmField
    val widget_icon_home: Int = 2130903135

    @JvmField
    val widget_icon_home_pastel: Int = 2130903136

    @JvmField
    val widget_icon_moon: Int = 2130903137

    @JvmField
    val widget_icon_moon_pastel: Int = 2130903138

    @JvmField
    val widget_icon_prayer: Int = 2130903139

    @JvmField
    val widget_icon_prayer_pastel: Int = 2130903140

    @JvmField
    val widget_icon_settings: Int = 2130903141

    @JvmField
    val widget_icon_settings_pastel: Int = 2130903142

    @JvmField
    val widget_icon_shield: Int = 2130903143

    @JvmField
    val widget_icon_shield_pastel: Int = 2130903144

    @JvmField
    val widget_icon_star: Int = 2130903145

    @JvmField
    val widget_icon_star_pastel: Int = 2130903146

    @JvmField
    val widget_icon_stop: Int = 2130903147

    @JvmField
    val widget_icon_stop_pastel: Int = 2130903148

    @JvmField
    val widget_icon_timer: Int = 2130903149

    @JvmField
    val widget_icon_timer_pastel: Int = 2130903150

    @JvmField
    val widget_icon_widgets: Int = 2130903151

    @JvmField
    val widget_icon_widgets_pastel: Int = 2130903152

    @JvmField
    val widget_icon_work: Int = 2130903153

    @JvmField
    val widget_icon_work_pastel: Int = 2130903154

    @JvmField
    val widget_icon_worship: Int = 2130903155

    @JvmField
    val widget_icon_worship_pastel: Int = 2130903156

    /**
     * These four backgrounds close the drawable range. widget_smoke at 2130903160 is its highest
     * value.
     */
    @JvmField
    val widget_lavender: Int = 2130903157

    @JvmField
    val widget_neo: Int = 2130903158

    @JvmField
    val widget_pastel: Int = 2130903159

    @JvmField
    val widget_smoke: Int = 2130903160
  }

  /**
   * Holds 247 view identifiers running from 2131034112 to 2131034358 without gaps. Many families
   * come in triples of name, name_box and name_font, or in indexed runs such as clock0..clock7.
   * The formulas for reaching an entry from an index are noted per family below.
   */
  object id {
    /**
     * The calendar_ ids span 2131034112 to 2131034140 (29 entries). calendar_added_cells,
     * calendar_dates, calendar_hero and calendar_prayers stand alone. The other calendar_ names
     * come as a base followed by _box and _font, each one apart.
     */
    @JvmField
    val calendar_added_cells: Int = 2131034112

    /**
     * A triple is laid out in order base, _box, _font: calendar_clock 2131034113,
     * calendar_clock_box 2131034114, calendar_clock_font 2131034115. The same spacing repeats for
     * gregorian, lunar, place, reminder, silent and today.
     */
    @JvmField
    val calendar_clock: Int = 2131034113

    @JvmField
    val calendar_clock_box: Int = 2131034114

    @JvmField
    val calendar_clock_font: Int = 2131034115

    @JvmField
    val calendar_dates: Int = 2131034116

    @JvmField
    val calendar_gregorian: Int = 2131034117

    @JvmField
    val calendar_gregorian_box: Int = 2131034118

    @JvmField
    val calendar_gregorian_font: Int = 2131034119

    @JvmField
    val calendar_hero: Int = 2131034120

    @JvmField
    val calendar_lunar: Int = 2131034121

    @JvmField
    val calendar_lunar_box: Int = 2131034122

    @JvmField
    val calendar_lunar_font: Int = 2131034123

    /**
     * occasion breaks the triple pattern with a fourth member. The order is calendar_occasion
     * 2131034124, _box 2131034125, _flipper 2131034126, _font 2131034127, because "fl" sorts
     * before "fo". A calendar_ base's _font is therefore not always base + 2.
     */
    @JvmField
    val calendar_occasion: Int = 2131034124

    @JvmField
    val calendar_occasion_box: Int = 2131034125

    @JvmField
    val calendar_occasion_flipper: Int = 2131034126

    @JvmField
    val calendar_occasion_font: Int = 2131034127

    @JvmField
    val calendar_place: Int = 2131034128

    @JvmField
    val calendar_place_box: Int = 2131034129

    @JvmField
    val calendar_place_font: Int = 2131034130

    @JvmField
    val calendar_prayers: Int = 2131034131

    @JvmField
    val calendar_reminder: Int = 2131034132

    @JvmField
    val calendar_reminder_box: Int = 2131034133

    @JvmField
    val calendar_reminder_font: Int = 2131034134

    @JvmField
    val calendar_silent: Int = 2131034135

    @JvmField
    val calendar_silent_box: Int = 2131034136

    @JvmField
    val calendar_silent_font: Int = 2131034137

    @JvmField
    val calendar_today: Int = 2131034138

    @JvmField
    val calendar_today_box: Int = 2131034139

    @JvmField
    val calendar_today_font: Int = 2131034140

    /**
     * Single-digit indices sort the same as text and as numbers, so clockN = 2131034141 + N for N
     * from 0 to 7. clock7 is 2131034148. The dots, icon, slot and tap runs follow the same rule
     * from their own starting values.
     */
    @JvmField
    val clock0: Int = 2131034141

    @JvmField
    val clock1: Int = 2131034142

    @JvmField
    val clock2: Int = 2131034143

    @JvmField
    val clock3: Int = 2131034144

    @JvmField
    val clock4: Int = 2131034145

    @JvmField
    val clock5: Int = 2131034146

    @JvmField
    val clock6: Int = 2131034147

    @JvmField
    val clock7: Int = 2131034148

    /**
     * The five combined_ ids (edit_overlay, lower_extra, stack, timers, upper_extra) run
     * 2131034149 to 2131034153 in text order.
     */
    @JvmField
    val combined_edit_overlay: Int = 2131034149

    @JvmField
    val combined_lower_extra: Int = 2131034150

    @JvmField
    val combined_stack: Int = 2131034151

    @JvmField
    val combined_timers: Int = 2131034152

    @JvmField
    val combined_upper_extra: Int = 2131034153

    /**
     * The eleven countdown_ ids run 2131034154 to 2131034164. countdown_cell here is a view id and
     * must not be confused with layout.countdown_cell (2131099705), which names a layout rather
     * than a view.
     */
    @JvmField
    val countdown_cell: Int = 2131034154

    @JvmField
    val countdown_cells: Int = 2131034155

    @JvmField
    val countdown_divider: Int = 2131034156

    @JvmField
    val countdown_edit: Int = 2131034157

    @JvmField
    val countdown_heading: Int = 2131034158

    @JvmField
    val countdown_hint: Int = 2131034159

    @JvmField
    val countdown_live: Int = 2131034160

    @JvmField
    val countdown_root: Int = 2131034161

    @JvmField
    val countdown_stage: Int = 2131034162

    @JvmField
    val countdown_title: Int = 2131034163

    @JvmField
    val countdown_value: Int = 2131034164

    /**
     * The seventeen custom_ ids run from custom_brand 2131034165 to custom_rows 2131034181.
     * custom_cell and custom_row share their names with layout entries but carry id-range numbers.
     */
    @JvmField
    val custom_brand: Int = 2131034165

    @JvmField
    val custom_calendar: Int = 2131034166

    @JvmField
    val custom_cell: Int = 2131034167

    @JvmField
    val custom_clock: Int = 2131034168

    @JvmField
    val custom_content: Int = 2131034169

    @JvmField
    val custom_content_font: Int = 2131034170

    /**
     * custom_date0 to custom_date2 are consecutive: 2131034171, 2131034172, 2131034173. So
     * custom_dateN = 2131034171 + N for N from 0 to 2.
     */
    @JvmField
    val custom_date0: Int = 2131034171

    @JvmField
    val custom_date1: Int = 2131034172

    @JvmField
    val custom_date2: Int = 2131034173

    @JvmField
    val custom_edit: Int = 2131034174

    @JvmField
    val custom_flipper: Int = 2131034175

    /**
     * The label family runs custom_label 2131034176, custom_label_font 2131034177,
     * custom_label_shell 2131034178, with "f" before "s".
     */
    @JvmField
    val custom_label: Int = 2131034176

    @JvmField
    val custom_label_font: Int = 2131034177

    @JvmField
    val custom_label_shell: Int = 2131034178

    @JvmField
    val custom_root: Int = 2131034179

    @JvmField
    val custom_row: Int = 2131034180

    @JvmField
    val custom_rows: Int = 2131034181

    /**
     * dotsN = 2131034182 + N for N from 0 to 7, ending at dots7 = 2131034189.
     */
    @JvmField
    val dots0: Int = 2131034182

    @JvmField
    val dots1: Int = 2131034183

    @JvmField
    val dots2: Int = 2131034184

    @JvmField
    val dots3: Int = 2131034185

    @JvmField
    val dots4: Int = 2131034186

    @JvmField
    val dots5: Int = 2131034187

    @JvmField
    val dots6: Int = 2131034188

    @JvmField
    val dots7: Int = 2131034189

    /**
     * iconN = 2131034190 + N for N from 0 to 7, ending at icon7 = 2131034197.
     */
    @JvmField
    val icon0: Int = 2131034190

    @JvmField
    val icon1: Int = 2131034191

    @JvmField
    val icon2: Int = 2131034192

    @JvmField
    val icon3: Int = 2131034193

    @JvmField
    val icon4: Int = 2131034194

    @JvmField
    val icon5: Int = 2131034195

    @JvmField
    val icon6: Int = 2131034196

    @JvmField
    val icon7: Int = 2131034197

    /**
     * Each labelN is followed directly by labelN_font, so the bases step by two: labelN =
     * 2131034198 + 2N and labelN_font = labelN + 1. For N = 3 that gives 2131034204 and
     * 2131034205, matching the entries below.
     */
    @JvmField
    val label0: Int = 2131034198

    @JvmField
    val label0_font: Int = 2131034199

    @JvmField
    val label1: Int = 2131034200

    @JvmField
    val label1_font: Int = 2131034201

    @JvmField
    val label2: Int = 2131034202

    @JvmField
    val label2_font: Int = 2131034203

    @JvmField
    val label3: Int = 2131034204

    @JvmField
    val label3_font: Int = 2131034205

    @JvmField
    val label4: Int = 2131034206

    @JvmField
    val label4_font: Int = 2131034207

    @JvmField
    val label5: Int = 2131034208

    @JvmField
    val label5_font: Int = 2131034209

    @JvmField
    val label6: Int = 2131034210

    @JvmField
    val label6_font: Int = 2131034211

    @JvmField
    val label7: Int = 2131034212

    @JvmField
    val label7_font: Int = 2131034213

    /**
     * The 48 news_tap_ ids (0 to 47) run 2131034214 to 2131034261, but in text order of their
     * suffixes. news_tap_0 and news_tap_1 are followed by news_tap_10 to news_tap_19, and only
     * then news_tap_2. So news_tap_0 + N equals news_tap_N only for N = 0 and N = 1.
     */
    @JvmField
    val news_tap_0: Int = 2131034214

    @JvmField
    val news_tap_1: Int = 2131034215

    @JvmField
    val news_tap_10: Int = 2131034216

    @JvmField
    val news_tap_11: Int = 2131034217

    @JvmField
    val news_tap_12: Int = 2131034218

    @JvmField
    val news_tap_13: Int = 2131034219

    @JvmField
    val news_tap_14: Int = 2131034220

    @JvmField
    val news_tap_15: Int = 2131034221

    @JvmField
    val news_tap_16: Int = 2131034222

    @JvmField
    val news_tap_17: Int = 2131034223

    @JvmField
    val news_tap_18: Int = 2131034224

    @JvmField
    val news_tap_19: Int = 2131034225

    /**
     * Worked case of the text ordering: news_tap_2 is 2131034226, while news_tap_0 + 2 =
     * 2131034216 is news_tap_10. Code that turns a tap index into an id has to go through these
     * names, not through arithmetic.
     */
    @JvmField
    val news_tap_2: Int = 2131034226

    @JvmField
    val news_tap_20: Int = 2131034227

    @JvmField
    val news_tap_21: Int = 2131034228

    @JvmField
    val news_tap_22: Int = 2131034229

    @JvmField
    val news_tap_23: Int = 2131034230

    @JvmField
    val news_tap_24: Int = 2131034231

    @JvmField
    val news_tap_25: Int = 2131034232

    @JvmField
    val news_tap_26: Int = 2131034233

    @JvmField
    val news_tap_27: Int = 2131034234

    @JvmField
    val news_tap_28: Int = 2131034235

    @JvmField
    val news_tap_29: Int = 2131034236

    @JvmField
    val news_tap_3: Int = 2131034237

    @JvmField
    val news_tap_30: Int = 2131034238

    @JvmField
    val news_tap_31: Int = 2131034239

    @JvmField
    val news_tap_32: Int = 2131034240

    @JvmField
    val news_tap_33: Int = 2131034241

    @JvmField
    val news_tap_34: Int = 2131034242

    @JvmField
    val news_tap_35: Int = 2131034243

    @JvmField
    val news_tap_36: Int = 2131034244

    @JvmField
    val news_tap_37: Int = 2131034245

    @JvmField
    val news_tap_38: Int = 2131034246

    @JvmField
    val news_tap_39: Int = 2131034247

    @JvmField
    val news_tap_4: Int = 2131034248

    @JvmField
    val news_tap_40: Int = 2131034249

    @JvmField
    val news_tap_41: Int = 2131034250

    @JvmField
    val news_tap_42: Int = 2131034251

    @JvmField
    val news_tap_43: Int = 2131034252

    @JvmField
    val news_tap_44: Int = 2131034253

    @JvmField
    val news_tap_45: Int = 2131034254

    @JvmField
    val news_tap_46: Int = 2131034255

    @JvmField
    val news_tap_47: Int = 2131034256

    @JvmField
    val news_tap_5: Int = 2131034257

    @JvmField
    val news_tap_6: Int = 2131034258

    @JvmField
    val news_tap_7: Int = 2131034259

    @JvmField
    val news_tap_8: Int = 2131034260

    @JvmField
    val news_tap_9: Int = 2131034261

    /**
     * numberN and numberN_font interleave like the label family: numberN = 2131034262 + 2N and its
     * font is one higher. number5 = 2131034272, number7 = 2131034276.
     */
    @JvmField
    val number0: Int = 2131034262

    @JvmField
    val number0_font: Int = 2131034263

    @JvmField
    val number1: Int = 2131034264

    @JvmField
    val number1_font: Int = 2131034265

    @JvmField
    val number2: Int = 2131034266

    @JvmField
    val number2_font: Int = 2131034267

    @JvmField
    val number3: Int = 2131034268

    @JvmField
    val number3_font: Int = 2131034269

    @JvmField
    val number4: Int = 2131034270

    @JvmField
    val number4_font: Int = 2131034271

    @JvmField
    val number5: Int = 2131034272

    @JvmField
    val number5_font: Int = 2131034273

    @JvmField
    val number6: Int = 2131034274

    @JvmField
    val number6_font: Int = 2131034275

    @JvmField
    val number7: Int = 2131034276

    @JvmField
    val number7_font: Int = 2131034277

    /**
     * The six prayer cells are consecutive: prayer_cellN = 2131034278 + N for N from 0 to 5,
     * ending at 2131034283.
     */
    @JvmField
    val prayer_cell0: Int = 2131034278

    @JvmField
    val prayer_cell1: Int = 2131034279

    @JvmField
    val prayer_cell2: Int = 2131034280

    @JvmField
    val prayer_cell3: Int = 2131034281

    @JvmField
    val prayer_cell4: Int = 2131034282

    @JvmField
    val prayer_cell5: Int = 2131034283

    /**
     * prayer_flashN = 2131034284 + N for N from 0 to 5. Digits sort before "_", so these six come
     * before prayer_flash_anim.
     */
    @JvmField
    val prayer_flash0: Int = 2131034284

    @JvmField
    val prayer_flash1: Int = 2131034285

    @JvmField
    val prayer_flash2: Int = 2131034286

    @JvmField
    val prayer_flash3: Int = 2131034287

    @JvmField
    val prayer_flash4: Int = 2131034288

    @JvmField
    val prayer_flash5: Int = 2131034289

    /**
     * The four prayer_flash_ names without an index (anim, value, value_box, value_font) take
     * 2131034290 to 2131034293, after prayer_flash5.
     */
    @JvmField
    val prayer_flash_anim: Int = 2131034290

    @JvmField
    val prayer_flash_value: Int = 2131034291

    @JvmField
    val prayer_flash_value_box: Int = 2131034292

    @JvmField
    val prayer_flash_value_font: Int = 2131034293

    /**
     * Each prayer label is a triple of base, _box and _font, so bases step by three: prayer_labelN
     * = 2131034294 + 3N, with _box at +1 and _font at +2. For N = 4 that gives 2131034306,
     * 2131034307 and 2131034308.
     */
    @JvmField
    val prayer_label0: Int = 2131034294

    @JvmField
    val prayer_label0_box: Int = 2131034295

    @JvmField
    val prayer_label0_font: Int = 2131034296

    @JvmField
    val prayer_label1: Int = 2131034297

    @JvmField
    val prayer_label1_box: Int = 2131034298

    @JvmField
    val prayer_label1_font: Int = 2131034299

    @JvmField
    val prayer_label2: Int = 2131034300

    @JvmField
    val prayer_label2_box: Int = 2131034301

    @JvmField
    val prayer_label2_font: Int = 2131034302

    @JvmField
    val prayer_label3: Int = 2131034303

    @JvmField
    val prayer_label3_box: Int = 2131034304

    @JvmField
    val prayer_label3_font: Int = 2131034305

    @JvmField
    val prayer_label4: Int = 2131034306

    @JvmField
    val prayer_label4_box: Int = 2131034307

    @JvmField
    val prayer_label4_font: Int = 2131034308

    @JvmField
    val prayer_label5: Int = 2131034309

    @JvmField
    val prayer_label5_box: Int = 2131034310

    @JvmField
    val prayer_label5_font: Int = 2131034311

    /**
     * The values use the same triple spacing from a new start: prayer_valueN = 2131034312 + 3N.
     * For N = 2 that gives 2131034318, with box 2131034319 and font 2131034320; prayer_value5_font
     * ends the run at 2131034329.
     */
    @JvmField
    val prayer_value0: Int = 2131034312

    @JvmField
    val prayer_value0_box: Int = 2131034313

    @JvmField
    val prayer_value0_font: Int = 2131034314

    @JvmField
    val prayer_value1: Int = 2131034315

    @JvmField
    val prayer_value1_box: Int = 2131034316

    @JvmField
    val prayer_value1_font: Int = 2131034317

    @JvmField
    val prayer_value2: Int = 2131034318

    @JvmField
    val prayer_value2_box: Int = 2131034319

    @JvmField
    val prayer_value2_font: Int = 2131034320

    @JvmField
    val prayer_value3: Int = 2131034321

    @JvmField
    val prayer_value3_box: Int = 2131034322

    @JvmField
    val prayer_value3_font: Int = 2131034323

    @JvmField
    val prayer_value4: Int = 2131034324

    @JvmField
    val prayer_value4_box: Int = 2131034325

    @JvmField
    val prayer_value4_font: Int = 2131034326

    @JvmField
    val prayer_value5: Int = 2131034327

    @JvmField
    val prayer_value5_box: Int = 2131034328

    @JvmField
    val prayer_value5_font: Int = 2131034329

    /**
     * row0 and row1 are 2131034330 and 2131034331. slot0 follows directly at 2131034332.
     */
    @JvmField
    val row0: Int = 2131034330

    @JvmField
    val row1: Int = 2131034331

    /**
     * slotN = 2131034332 + N for N from 0 to 7, ending at 2131034339.
     */
    @JvmField
    val slot0: Int = 2131034332

    @JvmField
    val slot1: Int = 2131034333

    @JvmField
    val slot2: Int = 2131034334

    @JvmField
    val slot3: Int = 2131034335

    @JvmField
    val slot4: Int = 2131034336

    @JvmField
    val slot5: Int = 2131034337

    @JvmField
    val slot6: Int = 2131034338

    @JvmField
    val slot7: Int = 2131034339

    /**
     * tapN = 2131034340 + N for N from 0 to 7. These are separate from the 48 news_tap_ ids.
     */
    @JvmField
    val tap0: Int = 2131034340

    @JvmField
    val tap1: Int = 2131034341

    @JvmField
    val tap2: Int = 2131034342

    @JvmField
    val tap3: Int = 2131034343

    @JvmField
    val tap4: Int = 2131034344

    @JvmField
    val tap5: Int = 2131034345

    @JvmField
    val tap6: Int = 2131034346

    @JvmField
    val tap7: Int = 2131034347

    /**
     * ticker_image, ticker_native_text and ticker_pages sit at 2131034348 to 2131034350, followed
     * by the two upcoming_ ids.
     */
    @JvmField
    val ticker_image: Int = 2131034348

    @JvmField
    val ticker_native_text: Int = 2131034349

    @JvmField
    val ticker_pages: Int = 2131034350

    /**
     * upcoming_flipper is 2131034351 and upcoming_root is 2131034352; "f" sorts before "r".
     */
    @JvmField
    val upcoming_flipper: Int = 2131034351

    @JvmField
    val upcoming_root: Int = 2131034352

    /**
     * The six widget_ view ids close the id range at 2131034358 with widget_settings. They are
     * distinct from the drawable widget_ backgrounds and the layout widget_ entries that share the
     * prefix.
     */
    @JvmField
    val widget_back: Int = 2131034353

    @JvmField
    val widget_page_text: Int = 2131034354

    @JvmField
    val widget_panel: Int = 2131034355

    @JvmField
    val widget_root: Int = 2131034356

    @JvmField
    val widget_rows: Int = 2131034357

    @JvmField
    val widget_settings: Int = 2131034358
  }

  /**
   * Holds 745 layout entries from 2131099648 to 2131100392. The bulk is 54 combined_ layouts, 486
   * part_combined_ layouts, and 275 ticker_ layouts across the motion, native, news and strip
   * families; the rest are single layouts.
   */
  object layout {
    /**
     * calendar_added_row (2131099648) and calendar_upcoming_row (2131099649) open the layout
     * range.
     */
    @JvmField
    val calendar_added_row: Int = 2131099648

    @JvmField
    val calendar_upcoming_row: Int = 2131099649

    /**
     * The combined_ layouts form a 3 by 3 grid of row r and column c, each with a base and five
     * variants o1 to o5. That is 6 entries per cell and 54 in all. The value is 2131099650 + 18r +
     * 6c + k, where k is 0 for the base and 1 to 5 for oK. For combined_1_2_o3: 2131099650 + 18 +
     * 12 + 3 = 2131099683.
     */
    @JvmField
    val combined_0_0: Int = 2131099650

    @JvmField
    val combined_0_0_o1: Int = 2131099651

    @JvmField
    val combined_0_0_o2: Int = 2131099652

    @JvmField
    val combined_0_0_o3: Int = 2131099653

    @JvmField
    val combined_0_0_o4: Int = 2131099654

    @JvmField
    val combined_0_0_o5: Int = 2131099655

    @JvmField
    val combined_0_1: Int = 2131099656

    @JvmField
    val combined_0_1_o1: Int = 2131099657

    @JvmField
    val combined_0_1_o2: Int = 2131099658

    @JvmField
    val combined_0_1_o3: Int = 2131099659

    @JvmField
    val combined_0_1_o4: Int = 2131099660

    @JvmField
    val combined_0_1_o5: Int = 2131099661

    @JvmField
    val combined_0_2: Int = 2131099662

    @JvmField
    val combined_0_2_o1: Int = 2131099663

    @JvmField
    val combined_0_2_o2: Int = 2131099664

    @JvmField
    val combined_0_2_o3: Int = 2131099665

    @JvmField
    val combined_0_2_o4: Int = 2131099666

    @JvmField
    val combined_0_2_o5: Int = 2131099667

    /**
     * Row 1 starts 18 above row 0: combined_1_0 = 2131099650 + 18 = 2131099668, matching the value
     * below.
     */
    @JvmField
    val combined_1_0: Int = 2131099668

    @JvmField
    val combined_1_0_o1: Int = 2131099669

    @JvmField
    val combined_1_0_o2: Int = 2131099670

    @JvmField
    val combined_1_0_o3: Int = 2131099671

    @JvmField
    val combined_1_0_o4: Int = 2131099672

    @JvmField
    val combined_1_0_o5: Int = 2131099673

    @JvmField
    val combined_1_1: Int = 2131099674

    @JvmField
    val combined_1_1_o1: Int = 2131099675

    @JvmField
    val combined_1_1_o2: Int = 2131099676

    @JvmField
    val combined_1_1_o3: Int = 2131099677

    @JvmField
    val combined_1_1_o4: Int = 2131099678

    @JvmField
    val combined_1_1_o5: Int = 2131099679

    @JvmField
    val combined_1_2: Int = 2131099680

    @JvmField
    val combined_1_2_o1: Int = 2131099681

    @JvmField
    val combined_1_2_o2: Int = 2131099682

    @JvmField
    val combined_1_2_o3: Int = 2131099683

    @JvmField
    val combined_1_2_o4: Int = 2131099684

    @JvmField
    val combined_1_2_o5: Int = 2131099685

    @JvmField
    val combined_2_0: Int = 2131099686

    @JvmField
    val combined_2_0_o1: Int = 2131099687

    @JvmField
    val combined_2_0_o2: Int = 2131099688

    @JvmField
    val combined_2_0_o3: Int = 2131099689

    @JvmField
    val combined_2_0_o4: Int = 2131099690

    @JvmField
    val combined_2_0_o5: Int = 2131099691

    @JvmField
    val combined_2_1: Int = 2131099692

    @JvmField
    val combined_2_1_o1: Int = 2131099693

    @JvmField
    val combined_2_1_o2: Int = 2131099694

    @JvmField
    val combined_2_1_o3: Int = 2131099695

    @JvmField
    val combined_2_1_o4: Int = 2131099696

    @JvmField
    val combined_2_1_o5: Int = 2131099697

    @JvmField
    val combined_2_2: Int = 2131099698

    @JvmField
    val combined_2_2_o1: Int = 2131099699

    @JvmField
    val combined_2_2_o2: Int = 2131099700

    @JvmField
    val combined_2_2_o3: Int = 2131099701

    @JvmField
    val combined_2_2_o4: Int = 2131099702

    @JvmField
    val combined_2_2_o5: Int = 2131099703

    /**
     * combined_container (2131099704) follows the grid directly. It is followed by three
     * countdown_ layouts and eight custom_ layouts. layout.countdown_cell here (2131099705) is a
     * layout, not the id of the same name.
     */
    @JvmField
    val combined_container: Int = 2131099704

    @JvmField
    val countdown_cell: Int = 2131099705

    @JvmField
    val countdown_combined_cell: Int = 2131099706

    @JvmField
    val countdown_widget: Int = 2131099707

    @JvmField
    val custom_calendar_cell: Int = 2131099708

    @JvmField
    val custom_cell: Int = 2131099709

    @JvmField
    val custom_clock_cell: Int = 2131099710

    @JvmField
    val custom_dates_cell: Int = 2131099711

    /**
     * custom_news_cell (2131099712) and custom_news_cell_rtl (2131099713) are adjacent because the
     * _rtl name only extends the other.
     */
    @JvmField
    val custom_news_cell: Int = 2131099712

    @JvmField
    val custom_news_cell_rtl: Int = 2131099713

    @JvmField
    val custom_row: Int = 2131099714

    @JvmField
    val custom_widget: Int = 2131099715

    /**
     * news_touch_grid (2131099716) is the last single layout before the part_combined_ run.
     */
    @JvmField
    val news_touch_grid: Int = 2131099716

    /**
     * The part_combined_ layouts cover the same 9 grid cells and 6 variants as combined_, each
     * split into nine parts p from 0 to 8, giving 486 entries. The value is 2131099717 + 54(3r +
     * c) + 9k + p, with k = 0 for the unsuffixed part. Example, part_combined_1_2_o3_4: 2131099717
     * + 270 + 27 + 4 = 2131100018.
     */
    @JvmField
    val part_combined_0_0_0: Int = 2131099717

    @JvmField
    val part_combined_0_0_1: Int = 2131099718

    @JvmField
    val part_combined_0_0_2: Int = 2131099719

    @JvmField
    val part_combined_0_0_3: Int = 2131099720

    @JvmField
    val part_combined_0_0_4: Int = 2131099721

    @JvmField
    val part_combined_0_0_5: Int = 2131099722

    @JvmField
    val part_combined_0_0_6: Int = 2131099723

    @JvmField
    val part_combined_0_0_7: Int = 2131099724

    @JvmField
    val part_combined_0_0_8: Int = 2131099725

    /**
     * Digits sort before "o", so the nine unsuffixed parts of a cell come first and the o1 parts
     * follow. part_combined_0_0_o1_0 is 2131099717 + 9 = 2131099726.
     */
    @JvmField
    val part_combined_0_0_o1_0: Int = 2131099726

    @JvmField
    val part_combined_0_0_o1_1: Int = 2131099727

    @JvmField
    val part_combined_0_0_o1_2: Int = 2131099728

    @JvmField
    val part_combined_0_0_o1_3: Int = 2131099729

    @JvmField
    val part_combined_0_0_o1_4: Int = 2131099730

    @JvmField
    val part_combined_0_0_o1_5: Int = 2131099731

    @JvmField
    val part_combined_0_0_o1_6: Int = 2131099732

    @JvmField
    val part_combined_0_0_o1_7: Int = 2131099733

    @JvmField
    val part_combined_0_0_o1_8: Int = 2131099734

    @JvmField
    val part_combined_0_0_o2_0: Int = 2131099735

    @JvmField
    val part_combined_0_0_o2_1: Int = 2131099736

    @JvmField
    val part_combined_0_0_o2_2: Int = 2131099737

    @JvmField
    val part_combined_0_0_o2_3: Int = 2131099738

    @JvmField
    val part_combined_0_0_o2_4: Int = 2131099739

    @JvmField
    val part_combined_0_0_o2_5: Int = 2131099740

    @JvmField
    val part_combined_0_0_o2_6: Int = 2131099741

    @JvmField
    val part_combined_0_0_o2_7: Int = 2131099742

    @JvmField
    val part_combined_0_0_o2_8: Int = 2131099743

    @JvmField
    val part_combined_0_0_o3_0: Int = 2131099744

    @JvmField
    val part_combined_0_0_o3_1: Int = 2131099745

    @JvmField
    val part_combined_0_0_o3_2: Int = 2131099746

    @JvmField
    val part_combined_0_0_o3_3: Int = 2131099747

    @JvmField
    val part_combined_0_0_o3_4: Int = 2131099748

    @JvmField
    val part_combined_0_0_o3_5: Int = 2131099749

    @JvmField
    val part_combined_0_0_o3_6: Int = 2131099750

    @JvmField
    val part_combined_0_0_o3_7: Int = 2131099751

    @JvmField
    val part_combined_0_0_o3_8: Int = 2131099752

    @JvmField
    val part_combined_0_0_o4_0: Int = 2131099753

    @JvmField
    val part_combined_0_0_o4_1: Int = 2131099754

    @JvmField
    val part_combined_0_0_o4_2: Int = 2131099755

    @JvmField
    val part_combined_0_0_o4_3: Int = 2131099756

    @JvmField
    val part_combined_0_0_o4_4: Int = 2131099757

    @JvmField
    val part_combined_0_0_o4_5: Int = 2131099758

    @JvmField
    val part_combined_0_0_o4_6: Int = 2131099759

    @JvmField
    val part_combined_0_0_o4_7: Int = 2131099760

    @JvmField
    val part_combined_0_0_o4_8: Int = 2131099761

    @JvmField
    val part_combined_0_0_o5_0: Int = 2131099762

    @JvmField
    val part_combined_0_0_o5_1: Int = 2131099763

    @JvmField
    val part_combined_0_0_o5_2: Int = 2131099764

    @JvmField
    val part_combined_0_0_o5_3: Int = 2131099765

    @JvmField
    val part_combined_0_0_o5_4: Int = 2131099766

    @JvmField
    val part_combined_0_0_o5_5: Int = 2131099767

    @JvmField
    val part_combined_0_0_o5_6: Int = 2131099768

    @JvmField
    val part_combined_0_0_o5_7: Int = 2131099769

    @JvmField
    val part_combined_0_0_o5_8: Int = 2131099770

    /**
     * The next cell starts 54 higher: part_combined_0_1_0 = 2131099717 + 54 = 2131099771.
     */
    @JvmField
    val part_combined_0_1_0: Int = 2131099771

    @JvmField
    val part_combined_0_1_1: Int = 2131099772

    @JvmField
    val part_combined_0_1_2: Int = 2131099773

    @JvmField
    val part_combined_0_1_3: Int = 2131099774

    @JvmField
    val part_combined_0_1_4: Int = 2131099775

    @JvmField
    val part_combined_0_1_5: Int = 2131099776

    @JvmField
    val part_combined_0_1_6: Int = 2131099777

    @JvmField
    val part_combined_0_1_7: Int = 2131099778

    @JvmField
    val part_combined_0_1_8: Int = 2131099779

    @JvmField
    val part_combined_0_1_o1_0: Int = 2131099780

    @JvmField
    val part_combined_0_1_o1_1: Int = 2131099781

    @JvmField
    val part_combined_0_1_o1_2: Int = 2131099782

    @JvmField
    val part_combined_0_1_o1_3: Int = 2131099783

    @JvmField
    val part_combined_0_1_o1_4: Int = 2131099784

    @JvmField
    val part_combined_0_1_o1_5: Int = 2131099785

    @JvmField
    val part_combined_0_1_o1_6: Int = 2131099786

    @JvmField
    val part_combined_0_1_o1_7: Int = 2131099787

    @JvmField
    val part_combined_0_1_o1_8: Int = 2131099788

    @JvmField
    val part_combined_0_1_o2_0: Int = 2131099789

    @JvmField
    val part_combined_0_1_o2_1: Int = 2131099790

    @JvmField
    val part_combined_0_1_o2_2: Int = 2131099791

    @JvmField
    val part_combined_0_1_o2_3: Int = 2131099792

    @JvmField
    val part_combined_0_1_o2_4: Int = 2131099793

    @JvmField
    val part_combined_0_1_o2_5: Int = 2131099794

    @JvmField
    val part_combined_0_1_o2_6: Int = 2131099795

    @JvmField
    val part_combined_0_1_o2_7: Int = 2131099796

    @JvmField
    val part_combined_0_1_o2_8: Int = 2131099797

    @JvmField
    val part_combined_0_1_o3_0: Int = 2131099798

    @JvmField
    val part_combined_0_1_o3_1: Int = 2131099799

    @JvmField
    val part_combined_0_1_o3_2: Int = 2131099800

    @JvmField
    val part_combined_0_1_o3_3: Int = 2131099801

    @JvmField
    val part_combined_0_1_o3_4: Int = 2131099802

    @JvmField
    val part_combined_0_1_o3_5: Int = 2131099803

    @JvmField
    val part_combined_0_1_o3_6: Int = 2131099804

    @JvmField
    val part_combined_0_1_o3_7: Int = 2131099805

    @JvmField
    val part_combined_0_1_o3_8: Int = 2131099806

    @JvmField
    val part_combined_0_1_o4_0: Int = 2131099807

    @JvmField
    val part_combined_0_1_o4_1: Int = 2131099808

    @JvmField
    val part_combined_0_1_o4_2: Int = 2131099809

    @JvmField
    val part_combined_0_1_o4_3: Int = 2131099810

    @JvmField
    val part_combined_0_1_o4_4: Int = 2131099811

    @JvmField
    val part_combined_0_1_o4_5: Int = 2131099812

    @JvmField
    val part_combined_0_1_o4_6: Int = 2131099813

    @JvmField
    val part_combined_0_1_o4_7: Int = 2131099814

    @JvmField
    val part_combined_0_1_o4_8: Int = 2131099815

    @JvmField
    val part_combined_0_1_o5_0: Int = 2131099816

    @JvmField
    val part_combined_0_1_o5_1: Int = 2131099817

    @JvmField
    val part_combined_0_1_o5_2: Int = 2131099818

    @JvmField
    val part_combined_0_1_o5_3: Int = 2131099819

    @JvmField
    val part_combined_0_1_o5_4: Int = 2131099820

    @JvmField
    val part_combined_0_1_o5_5: Int = 2131099821

    @JvmField
    val part_combined_0_1_o5_6: Int = 2131099822

    @JvmField
    val part_combined_0_1_o5_7: Int = 2131099823

    @JvmField
    val part_combined_0_1_o5_8: Int = 2131099824

    @JvmField
    val part_combined_0_2_0: Int = 2131099825

    @JvmField
    val part_combined_0_2_1: Int = 2131099826

    @JvmField
    val part_combined_0_2_2: Int = 2131099827

    @JvmField
    val part_combined_0_2_3: Int = 2131099828

    @JvmField
    val part_combined_0_2_4: Int = 2131099829

    @JvmField
    val part_combined_0_2_5: Int = 2131099830

    @JvmField
    val part_combined_0_2_6: Int = 2131099831

    @JvmField
    val part_combined_0_2_7: Int = 2131099832

    @JvmField
    val part_combined_0_2_8: Int = 2131099833

    @JvmField
    val part_combined_0_2_o1_0: Int = 2131099834

    @JvmField
    val part_combined_0_2_o1_1: Int = 2131099835

    @JvmField
    val part_combined_0_2_o1_2: Int = 2131099836

    @JvmField
    val part_combined_0_2_o1_3: Int = 2131099837

    @JvmField
    val part_combined_0_2_o1_4: Int = 2131099838

    @JvmField
    val part_combined_0_2_o1_5: Int = 2131099839

    @JvmField
    val part_combined_0_2_o1_6: Int = 2131099840

    @JvmField
    val part_combined_0_2_o1_7: Int = 2131099841

    @JvmField
    val part_combined_0_2_o1_8: Int = 2131099842

    @JvmField
    val part_combined_0_2_o2_0: Int = 2131099843

    @JvmField
    val part_combined_0_2_o2_1: Int = 2131099844

    @JvmField
    val part_combined_0_2_o2_2: Int = 2131099845

    @JvmField
    val part_combined_0_2_o2_3: Int = 2131099846

    @JvmField
    val part_combined_0_2_o2_4: Int = 2131099847

    @JvmField
    val part_combined_0_2_o2_5: Int = 2131099848

    @JvmField
    val part_combined_0_2_o2_6: Int = 2131099849

    @JvmField
    val part_combined_0_2_o2_7: Int = 2131099850

    @JvmField
    val part_combined_0_2_o2_8: Int = 2131099851

    @JvmField
    val part_combined_0_2_o3_0: Int = 2131099852

    @JvmField
    val part_combined_0_2_o3_1: Int = 2131099853

    @JvmField
    val part_combined_0_2_o3_2: Int = 2131099854

    @JvmField
    val part_combined_0_2_o3_3: Int = 2131099855

    @JvmField
    val part_combined_0_2_o3_4: Int = 2131099856

    @JvmField
    val part_combined_0_2_o3_5: Int = 2131099857

    @JvmField
    val part_combined_0_2_o3_6: Int = 2131099858

    @JvmField
    val part_combined_0_2_o3_7: Int = 2131099859

    @JvmField
    val part_combined_0_2_o3_8: Int = 2131099860

    @JvmField
    val part_combined_0_2_o4_0: Int = 2131099861

    @JvmField
    val part_combined_0_2_o4_1: Int = 2131099862

    @JvmField
    val part_combined_0_2_o4_2: Int = 2131099863

    @JvmField
    val part_combined_0_2_o4_3: Int = 2131099864

    @JvmField
    val part_combined_0_2_o4_4: Int = 2131099865

    @JvmField
    val part_combined_0_2_o4_5: Int = 2131099866

    @JvmField
    val part_combined_0_2_o4_6: Int = 2131099867

    @JvmField
    val part_combined_0_2_o4_7: Int = 2131099868

    @JvmField
    val part_combined_0_2_o4_8: Int = 2131099869

    @JvmField
    val part_combined_0_2_o5_0: Int = 2131099870

    @JvmField
    val part_combined_0_2_o5_1: Int = 2131099871

    @JvmField
    val part_combined_0_2_o5_2: Int = 2131099872

    @JvmField
    val part_combined_0_2_o5_3: Int = 2131099873

    @JvmField
    val part_combined_0_2_o5_4: Int = 2131099874

    @JvmField
    val part_combined_0_2_o5_5: Int = 2131099875

    @JvmField
    val part_combined_0_2_o5_6: Int = 2131099876

    @JvmField
    val part_combined_0_2_o5_7: Int = 2131099877

    @JvmField
    val part_combined_0_2_o5_8: Int = 2131099878

    /**
     * Cell (1, 0) has 3r + c = 3, so its first part is 2131099717 + 162 = 2131099879.
     */
    @JvmField
    val part_combined_1_0_0: Int = 2131099879

    @JvmField
    val part_combined_1_0_1: Int = 2131099880

    @JvmField
    val part_combined_1_0_2: Int = 2131099881

    @JvmField
    val part_combined_1_0_3: Int = 2131099882

    @JvmField
    val part_combined_1_0_4: Int = 2131099883

    @JvmField
    val part_combined_1_0_5: Int = 2131099884

    @JvmField
    val part_combined_1_0_6: Int = 2131099885

    @JvmField
    val part_combined_1_0_7: Int = 2131099886

    @JvmField
    val part_combined_1_0_8: Int = 2131099887

    @JvmField
    val part_combined_1_0_o1_0: Int = 2131099888

    @JvmField
    val part_combined_1_0_o1_1: Int = 2131099889

    @JvmField
    val part_combined_1_0_o1_2: Int = 2131099890

    @JvmField
    val part_combined_1_0_o1_3: Int = 2131099891

    @JvmField
    val part_combined_1_0_o1_4: Int = 2131099892

    @JvmField
    val part_combined_1_0_o1_5: Int = 2131099893

    @JvmField
    val part_combined_1_0_o1_6: Int = 2131099894

    @JvmField
    val part_combined_1_0_o1_7: Int = 2131099895

    @JvmField
    val part_combined_1_0_o1_8: Int = 2131099896

    @JvmField
    val part_combined_1_0_o2_0: Int = 2131099897

    @JvmField
    val part_combined_1_0_o2_1: Int = 2131099898

    @JvmField
    val part_combined_1_0_o2_2: Int = 2131099899

    @JvmField
    val part_combined_1_0_o2_3: Int = 2131099900

    @JvmField
    val part_combined_1_0_o2_4: Int = 2131099901

    @JvmField
    val part_combined_1_0_o2_5: Int = 2131099902

    @JvmField
    val part_combined_1_0_o2_6: Int = 2131099903

    @JvmField
    val part_combined_1_0_o2_7: Int = 2131099904

    @JvmField
    val part_combined_1_0_o2_8: Int = 2131099905

    @JvmField
    val part_combined_1_0_o3_0: Int = 2131099906

    @JvmField
    val part_combined_1_0_o3_1: Int = 2131099907

    @JvmField
    val part_combined_1_0_o3_2: Int = 2131099908

    @JvmField
    val part_combined_1_0_o3_3: Int = 2131099909

    @JvmField
    val part_combined_1_0_o3_4: Int = 2131099910

    @JvmField
    val part_combined_1_0_o3_5: Int = 2131099911

    @JvmField
    val part_combined_1_0_o3_6: Int = 2131099912

    @JvmField
    val part_combined_1_0_o3_7: Int = 2131099913

    @JvmField
    val part_combined_1_0_o3_8: Int = 2131099914

    @JvmField
    val part_combined_1_0_o4_0: Int = 2131099915

    @JvmField
    val part_combined_1_0_o4_1: Int = 2131099916

    @JvmField
    val part_combined_1_0_o4_2: Int = 2131099917

    @JvmField
    val part_combined_1_0_o4_3: Int = 2131099918

    @JvmField
    val part_combined_1_0_o4_4: Int = 2131099919

    @JvmField
    val part_combined_1_0_o4_5: Int = 2131099920

    @JvmField
    val part_combined_1_0_o4_6: Int = 2131099921

    @JvmField
    val part_combined_1_0_o4_7: Int = 2131099922

    @JvmField
    val part_combined_1_0_o4_8: Int = 2131099923

    @JvmField
    val part_combined_1_0_o5_0: Int = 2131099924

    @JvmField
    val part_combined_1_0_o5_1: Int = 2131099925

    @JvmField
    val part_combined_1_0_o5_2: Int = 2131099926

    @JvmField
    val part_combined_1_0_o5_3: Int = 2131099927

    @JvmField
    val part_combined_1_0_o5_4: Int = 2131099928

    @JvmField
    val part_combined_1_0_o5_5: Int = 2131099929

    @JvmField
    val part_combined_1_0_o5_6: Int = 2131099930

    @JvmField
    val part_combined_1_0_o5_7: Int = 2131099931

    @JvmField
    val part_combined_1_0_o5_8: Int = 2131099932

    @JvmField
    val part_combined_1_1_0: Int = 2131099933

    @JvmField
    val part_combined_1_1_1: Int = 2131099934

    @JvmField
    val part_combined_1_1_2: Int = 2131099935

    @JvmField
    val part_combined_1_1_3: Int = 2131099936

    @JvmField
    val part_combined_1_1_4: Int = 2131099937

    @JvmField
    val part_combined_1_1_5: Int = 2131099938

    @JvmField
    val part_combined_1_1_6: Int = 2131099939

    @JvmField
    val part_combined_1_1_7: Int = 2131099940

    @JvmField
    val part_combined_1_1_8: Int = 2131099941

    @JvmField
    val part_combined_1_1_o1_0: Int = 2131099942

    @JvmField
    val part_combined_1_1_o1_1: Int = 2131099943

    @JvmField
    val part_combined_1_1_o1_2: Int = 2131099944

    @JvmField
    val part_combined_1_1_o1_3: Int = 2131099945

    @JvmField
    val part_combined_1_1_o1_4: Int = 2131099946

    @JvmField
    val part_combined_1_1_o1_5: Int = 2131099947

    @JvmField
    val part_combined_1_1_o1_6: Int = 2131099948

    @JvmField
    val part_combined_1_1_o1_7: Int = 2131099949

    @JvmField
    val part_combined_1_1_o1_8: Int = 2131099950

    @JvmField
    val part_combined_1_1_o2_0: Int = 2131099951

    @JvmField
    val part_combined_1_1_o2_1: Int = 2131099952

    @JvmField
    val part_combined_1_1_o2_2: Int = 2131099953

    @JvmField
    val part_combined_1_1_o2_3: Int = 2131099954

    @JvmField
    val part_combined_1_1_o2_4: Int = 2131099955

    @JvmField
    val part_combined_1_1_o2_5: Int = 2131099956

    @JvmField
    val part_combined_1_1_o2_6: Int = 2131099957

    @JvmField
    val part_combined_1_1_o2_7: Int = 2131099958

    @JvmField
    val part_combined_1_1_o2_8: Int = 2131099959

    @JvmField
    val part_combined_1_1_o3_0: Int = 2131099960

    @JvmField
    val part_combined_1_1_o3_1: Int = 2131099961

    @JvmField
    val part_combined_1_1_o3_2: Int = 2131099962

    @JvmField
    val part_combined_1_1_o3_3: Int = 2131099963

    @JvmField
    val part_combined_1_1_o3_4: Int = 2131099964

    @JvmField
    val part_combined_1_1_o3_5: Int = 2131099965

    @JvmField
    val part_combined_1_1_o3_6: Int = 2131099966

    @JvmField
    val part_combined_1_1_o3_7: Int = 2131099967

    @JvmField
    val part_combined_1_1_o3_8: Int = 2131099968

    @JvmField
    val part_combined_1_1_o4_0: Int = 2131099969

    @JvmField
    val part_combined_1_1_o4_1: Int = 2131099970

    @JvmField
    val part_combined_1_1_o4_2: Int = 2131099971

    @JvmField
    val part_combined_1_1_o4_3: Int = 2131099972

    @JvmField
    val part_combined_1_1_o4_4: Int = 2131099973

    @JvmField
    val part_combined_1_1_o4_5: Int = 2131099974

    @JvmField
    val part_combined_1_1_o4_6: Int = 2131099975

    @JvmField
    val part_combined_1_1_o4_7: Int = 2131099976

    @JvmField
    val part_combined_1_1_o4_8: Int = 2131099977

    @JvmField
    val part_combined_1_1_o5_0: Int = 2131099978

    @JvmField
    val part_combined_1_1_o5_1: Int = 2131099979

    @JvmField
    val part_combined_1_1_o5_2: Int = 2131099980

    @JvmField
    val part_combined_1_1_o5_3: Int = 2131099981

    @JvmField
    val part_combined_1_1_o5_4: Int = 2131099982

    @JvmField
    val part_combined_1_1_o5_5: Int = 2131099983

    @JvmField
    val part_combined_1_1_o5_6: Int = 2131099984

    @JvmField
    val part_combined_1_1_o5_7: Int = 2131099985

    @JvmField
    val part_combined_1_1_o5_8: Int = 2131099986

    @JvmField
    val part_combined_1_2_0: Int = 2131099987

    @JvmField
    val part_combined_1_2_1: Int = 2131099988

    @JvmField
    val part_combined_1_2_2: Int = 2131099989

    @JvmField
    val part_combined_1_2_3: Int = 2131099990

    @JvmField
    val part_combined_1_2_4: Int = 2131099991

    @JvmField
    val part_combined_1_2_5: Int = 2131099992

    @JvmField
    val part_combined_1_2_6: Int = 2131099993

    @JvmField
    val part_combined_1_2_7: Int = 2131099994

    @JvmField
    val part_combined_1_2_8: Int = 2131099995

    @JvmField
    val part_combined_1_2_o1_0: Int = 2131099996

    @JvmField
    val part_combined_1_2_o1_1: Int = 2131099997

    @JvmField
    val part_combined_1_2_o1_2: Int = 2131099998

    @JvmField
    val part_combined_1_2_o1_3: Int = 2131099999

    @JvmField
    val part_combined_1_2_o1_4: Int = 2131100000

    @JvmField
    val part_combined_1_2_o1_5: Int = 2131100001

    @JvmField
    val part_combined_1_2_o1_6: Int = 2131100002

    @JvmField
    val part_combined_1_2_o1_7: Int = 2131100003

    @JvmField
    val part_combined_1_2_o1_8: Int = 2131100004

    @JvmField
    val part_combined_1_2_o2_0: Int = 2131100005

    @JvmField
    val part_combined_1_2_o2_1: Int = 2131100006

    @JvmField
    val part_combined_1_2_o2_2: Int = 2131100007

    @JvmField
    val part_combined_1_2_o2_3: Int = 2131100008

    @JvmField
    val part_combined_1_2_o2_4: Int = 2131100009

    @JvmField
    val part_combined_1_2_o2_5: Int = 2131100010

    @JvmField
    val part_combined_1_2_o2_6: Int = 2131100011

    @JvmField
    val part_combined_1_2_o2_7: Int = 2131100012

    @JvmField
    val part_combined_1_2_o2_8: Int = 2131100013

    @JvmField
    val part_combined_1_2_o3_0: Int = 2131100014

    @JvmField
    val part_combined_1_2_o3_1: Int = 2131100015

    @JvmField
    val part_combined_1_2_o3_2: Int = 2131100016

    @JvmField
    val part_combined_1_2_o3_3: Int = 2131100017

    @JvmField
    val part_combined_1_2_o3_4: Int = 2131100018

    @JvmField
    val part_combined_1_2_o3_5: Int = 2131100019

    @JvmField
    val part_combined_1_2_o3_6: Int = 2131100020

    @JvmField
    val part_combined_1_2_o3_7: Int = 2131100021

    @JvmField
    val part_combined_1_2_o3_8: Int = 2131100022

    @JvmField
    val part_combined_1_2_o4_0: Int = 2131100023

    @JvmField
    val part_combined_1_2_o4_1: Int = 2131100024

    @JvmField
    val part_combined_1_2_o4_2: Int = 2131100025

    @JvmField
    val part_combined_1_2_o4_3: Int = 2131100026

    @JvmField
    val part_combined_1_2_o4_4: Int = 2131100027

    @JvmField
    val part_combined_1_2_o4_5: Int = 2131100028

    @JvmField
    val part_combined_1_2_o4_6: Int = 2131100029

    @JvmField
    val part_combined_1_2_o4_7: Int = 2131100030

    @JvmField
    val part_combined_1_2_o4_8: Int = 2131100031

    @JvmField
    val part_combined_1_2_o5_0: Int = 2131100032

    @JvmField
    val part_combined_1_2_o5_1: Int = 2131100033

    @JvmField
    val part_combined_1_2_o5_2: Int = 2131100034

    @JvmField
    val part_combined_1_2_o5_3: Int = 2131100035

    @JvmField
    val part_combined_1_2_o5_4: Int = 2131100036

    @JvmField
    val part_combined_1_2_o5_5: Int = 2131100037

    @JvmField
    val part_combined_1_2_o5_6: Int = 2131100038

    @JvmField
    val part_combined_1_2_o5_7: Int = 2131100039

    @JvmField
    val part_combined_1_2_o5_8: Int = 2131100040

    /**
     * Cell (2, 0) has 3r + c = 6, so its first part is 2131099717 + 324 = 2131100041.
     */
    @JvmField
    val part_combined_2_0_0: Int = 2131100041

    @JvmField
    val part_combined_2_0_1: Int = 2131100042

    @JvmField
    val part_combined_2_0_2: Int = 2131100043

    @JvmField
    val part_combined_2_0_3: Int = 2131100044

    @JvmField
    val part_combined_2_0_4: Int = 2131100045

    @JvmField
    val part_combined_2_0_5: Int = 2131100046

    @JvmField
    val part_combined_2_0_6: Int = 2131100047

    @JvmField
    val part_combined_2_0_7: Int = 2131100048

    @JvmField
    val part_combined_2_0_8: Int = 2131100049

    @JvmField
    val part_combined_2_0_o1_0: Int = 2131100050

    @JvmField
    val part_combined_2_0_o1_1: Int = 2131100051

    @JvmField
    val part_combined_2_0_o1_2: Int = 2131100052

    @JvmField
    val part_combined_2_0_o1_3: Int = 2131100053

    @JvmField
    val part_combined_2_0_o1_4: Int = 2131100054

    @JvmField
    val part_combined_2_0_o1_5: Int = 2131100055

    @JvmField
    val part_combined_2_0_o1_6: Int = 2131100056

    @JvmField
    val part_combined_2_0_o1_7: Int = 2131100057

    @JvmField
    val part_combined_2_0_o1_8: Int = 2131100058

    @JvmField
    val part_combined_2_0_o2_0: Int = 2131100059

    @JvmField
    val part_combined_2_0_o2_1: Int = 2131100060

    @JvmField
    val part_combined_2_0_o2_2: Int = 2131100061

    @JvmField
    val part_combined_2_0_o2_3: Int = 2131100062

    @JvmField
    val part_combined_2_0_o2_4: Int = 2131100063

    @JvmField
    val part_combined_2_0_o2_5: Int = 2131100064

    @JvmField
    val part_combined_2_0_o2_6: Int = 2131100065

    @JvmField
    val part_combined_2_0_o2_7: Int = 2131100066

    @JvmField
    val part_combined_2_0_o2_8: Int = 2131100067

    @JvmField
    val part_combined_2_0_o3_0: Int = 2131100068

    @JvmField
    val part_combined_2_0_o3_1: Int = 2131100069

    @JvmField
    val part_combined_2_0_o3_2: Int = 2131100070

    @JvmField
    val part_combined_2_0_o3_3: Int = 2131100071

    @JvmField
    val part_combined_2_0_o3_4: Int = 2131100072

    @JvmField
    val part_combined_2_0_o3_5: Int = 2131100073

    @JvmField
    val part_combined_2_0_o3_6: Int = 2131100074

    @JvmField
    val part_combined_2_0_o3_7: Int = 2131100075

    @JvmField
    val part_combined_2_0_o3_8: Int = 2131100076

    @JvmField
    val part_combined_2_0_o4_0: Int = 2131100077

    @JvmField
    val part_combined_2_0_o4_1: Int = 2131100078

    @JvmField
    val part_combined_2_0_o4_2: Int = 2131100079

    @JvmField
    val part_combined_2_0_o4_3: Int = 2131100080

    @JvmField
    val part_combined_2_0_o4_4: Int = 2131100081

    @JvmField
    val part_combined_2_0_o4_5: Int = 2131100082

    @JvmField
    val part_combined_2_0_o4_6: Int = 2131100083

    @JvmField
    val part_combined_2_0_o4_7: Int = 2131100084

    @JvmField
    val part_combined_2_0_o4_8: Int = 2131100085

    @JvmField
    val part_combined_2_0_o5_0: Int = 2131100086

    @JvmField
    val part_combined_2_0_o5_1: Int = 2131100087

    @JvmField
    val part_combined_2_0_o5_2: Int = 2131100088

    @JvmField
    val part_combined_2_0_o5_3: Int = 2131100089

    @JvmField
    val part_combined_2_0_o5_4: Int = 2131100090

    @JvmField
    val part_combined_2_0_o5_5: Int = 2131100091

    @JvmField
    val part_combined_2_0_o5_6: Int = 2131100092

    @JvmField
    val part_combined_2_0_o5_7: Int = 2131100093

    @JvmField
    val part_combined_2_0_o5_8: Int = 2131100094

    @JvmField
    val part_combined_2_1_0: Int = 2131100095

    @JvmField
    val part_combined_2_1_1: Int = 2131100096

    @JvmField
    val part_combined_2_1_2: Int = 2131100097

    @JvmField
    val part_combined_2_1_3: Int = 2131100098

    @JvmField
    val part_combined_2_1_4: Int = 2131100099

    @JvmField
    val part_combined_2_1_5: Int = 2131100100

    @JvmField
    val part_combined_2_1_6: Int = 2131100101

    @JvmField
    val part_combined_2_1_7: Int = 2131100102

    @JvmField
    val part_combined_2_1_8: Int = 2131100103

    @JvmField
    val part_combined_2_1_o1_0: Int = 2131100104

    @JvmField
    val part_combined_2_1_o1_1: Int = 2131100105

    @JvmField
    val part_combined_2_1_o1_2: Int = 2131100106

    @JvmField
    val part_combined_2_1_o1_3: Int = 2131100107

    @JvmField
    val part_combined_2_1_o1_4: Int = 2131100108

    @JvmField
    val part_combined_2_1_o1_5: Int = 2131100109

    @JvmField
    val part_combined_2_1_o1_6: Int = 2131100110

    @JvmField
    val part_combined_2_1_o1_7: Int = 2131100111

    @JvmField
    val part_combined_2_1_o1_8: Int = 2131100112

    @JvmField
    val part_combined_2_1_o2_0: Int = 2131100113

    @JvmField
    val part_combined_2_1_o2_1: Int = 2131100114

    @JvmField
    val part_combined_2_1_o2_2: Int = 2131100115

    @JvmField
    val part_combined_2_1_o2_3: Int = 2131100116

    @JvmField
    val part_combined_2_1_o2_4: Int = 2131100117

    @JvmField
    val part_combined_2_1_o2_5: Int = 2131100118

    @JvmField
    val part_combined_2_1_o2_6: Int = 2131100119

    @JvmField
    val part_combined_2_1_o2_7: Int = 2131100120

    @JvmField
    val part_combined_2_1_o2_8: Int = 2131100121

    @JvmField
    val part_combined_2_1_o3_0: Int = 2131100122

    @JvmField
    val part_combined_2_1_o3_1: Int = 2131100123

    @JvmField
    val part_combined_2_1_o3_2: Int = 2131100124

    @JvmField
    val part_combined_2_1_o3_3: Int = 2131100125

    @JvmField
    val part_combined_2_1_o3_4: Int = 2131100126

    @JvmField
    val part_combined_2_1_o3_5: Int = 2131100127

    @JvmField
    val part_combined_2_1_o3_6: Int = 2131100128

    @JvmField
    val part_combined_2_1_o3_7: Int = 2131100129

    @JvmField
    val part_combined_2_1_o3_8: Int = 2131100130

    @JvmField
    val part_combined_2_1_o4_0: Int = 2131100131

    @JvmField
    val part_combined_2_1_o4_1: Int = 2131100132

    @JvmField
    val part_combined_2_1_o4_2: Int = 2131100133

    @JvmField
    val part_combined_2_1_o4_3: Int = 2131100134

    @JvmField
    val part_combined_2_1_o4_4: Int = 2131100135

    @JvmField
    val part_combined_2_1_o4_5: Int = 2131100136

    @JvmField
    val part_combined_2_1_o4_6: Int = 2131100137

    @JvmField
    val part_combined_2_1_o4_7: Int = 2131100138

    @JvmField
    val part_combined_2_1_o4_8: Int = 2131100139

    @JvmField
    val part_combined_2_1_o5_0: Int = 2131100140

    @JvmField
    val part_combined_2_1_o5_1: Int = 2131100141

    @JvmField
    val part_combined_2_1_o5_2: Int = 2131100142

    @JvmField
    val part_combined_2_1_o5_3: Int = 2131100143

    @JvmField
    val part_combined_2_1_o5_4: Int = 2131100144

    @JvmField
    val part_combined_2_1_o5_5: Int = 2131100145

    @JvmField
    val part_combined_2_1_o5_6: Int = 2131100146

    @JvmField
    val part_combined_2_1_o5_7: Int = 2131100147

    @JvmField
    val part_combined_2_1_o5_8: Int = 2131100148

    @JvmField
    val part_combined_2_2_0: Int = 2131100149

    @JvmField
    val part_combined_2_2_1: Int = 2131100150

    @JvmField
    val part_combined_2_2_2: Int = 2131100151

    @JvmField
    val part_combined_2_2_3: Int = 2131100152

    @JvmField
    val part_combined_2_2_4: Int = 2131100153

    @JvmField
    val part_combined_2_2_5: Int = 2131100154

    @JvmField
    val part_combined_2_2_6: Int = 2131100155

    @JvmField
    val part_combined_2_2_7: Int = 2131100156

    @JvmField
    val part_combined_2_2_8: Int = 2131100157

    @JvmField
    val part_combined_2_2_o1_0: Int = 2131100158

    @JvmField
    val part_combined_2_2_o1_1: Int = 2131100159

    @JvmField
    val part_combined_2_2_o1_2: Int = 2131100160

    @JvmField
    val part_combined_2_2_o1_3: Int = 2131100161

    @JvmField
    val part_combined_2_2_o1_4: Int = 2131100162

    @JvmField
    val part_combined_2_2_o1_5: Int = 2131100163

    @JvmField
    val part_combined_2_2_o1_6: Int = 2131100164

    @JvmField
    val part_combined_2_2_o1_7: Int = 2131100165

    @JvmField
    val part_combined_2_2_o1_8: Int = 2131100166

    @JvmField
    val part_combined_2_2_o2_0: Int = 2131100167

    @JvmField
    val part_combined_2_2_o2_1: Int = 2131100168

    @JvmField
    val part_combined_2_2_o2_2: Int = 2131100169

    @JvmField
    val part_combined_2_2_o2_3: Int = 2131100170

    @JvmField
    val part_combined_2_2_o2_4: Int = 2131100171

    @JvmField
    val part_combined_2_2_o2_5: Int = 2131100172

    @JvmField
    val part_combined_2_2_o2_6: Int = 2131100173

    @JvmField
    val part_combined_2_2_o2_7: Int = 2131100174

    @JvmField
    val part_combined_2_2_o2_8: Int = 2131100175

    @JvmField
    val part_combined_2_2_o3_0: Int = 2131100176

    @JvmField
    val part_combined_2_2_o3_1: Int = 2131100177

    @JvmField
    val part_combined_2_2_o3_2: Int = 2131100178

    @JvmField
    val part_combined_2_2_o3_3: Int = 2131100179

    @JvmField
    val part_combined_2_2_o3_4: Int = 2131100180

    @JvmField
    val part_combined_2_2_o3_5: Int = 2131100181

    @JvmField
    val part_combined_2_2_o3_6: Int = 2131100182

    @JvmField
    val part_combined_2_2_o3_7: Int = 2131100183

    @JvmField
    val part_combined_2_2_o3_8: Int = 2131100184

    @JvmField
    val part_combined_2_2_o4_0: Int = 2131100185

    @JvmField
    val part_combined_2_2_o4_1: Int = 2131100186

    @JvmField
    val part_combined_2_2_o4_2: Int = 2131100187

    @JvmField
    val part_combined_2_2_o4_3: Int = 2131100188

    @JvmField
    val part_combined_2_2_o4_4: Int = 2131100189

    @JvmField
    val part_combined_2_2_o4_5: Int = 2131100190

    @JvmField
    val part_combined_2_2_o4_6: Int = 2131100191

    @JvmField
    val part_combined_2_2_o4_7: Int = 2131100192

    @JvmField
    val part_combined_2_2_o4_8: Int = 2131100193

    @JvmField
    val part_combined_2_2_o5_0: Int = 2131100194

    @JvmField
    val part_combined_2_2_o5_1: Int = 2131100195

    @JvmField
    val part_combined_2_2_o5_2: Int = 2131100196

    @JvmField
    val part_combined_2_2_o5_3: Int = 2131100197

    @JvmField
    val part_combined_2_2_o5_4: Int = 2131100198

    @JvmField
    val part_combined_2_2_o5_5: Int = 2131100199

    @JvmField
    val part_combined_2_2_o5_6: Int = 2131100200

    @JvmField
    val part_combined_2_2_o5_7: Int = 2131100201

    /**
     * The last part closes the run: 2131099717 + 54·8 + 9·5 + 8 = 2131100202. This confirms the
     * formula over the full 486-entry span.
     */
    @JvmField
    val part_combined_2_2_o5_8: Int = 2131100202

    /**
     * prayer_flash (2131100203) is a layout and shares its name stem with the prayer_flash ids.
     * The four scroll_ page layouts that follow run 2131100204 to 2131100207.
     */
    @JvmField
    val prayer_flash: Int = 2131100203

    @JvmField
    val scroll_news_page: Int = 2131100204

    @JvmField
    val scroll_occasion_page: Int = 2131100205

    @JvmField
    val scroll_text_page: Int = 2131100206

    @JvmField
    val scroll_upcoming_page: Int = 2131100207

    /**
     * ticker_motion_ has three families of 25, for ltr, rtl and up. They use the same 25
     * text-sorted size suffixes as the ticker_move_ anims, so ticker_motion_ltr_112 (2131100209)
     * again sits one above _1024 (2131100208).
     */
    @JvmField
    val ticker_motion_ltr_1024: Int = 2131100208

    @JvmField
    val ticker_motion_ltr_112: Int = 2131100209

    @JvmField
    val ticker_motion_ltr_128: Int = 2131100210

    @JvmField
    val ticker_motion_ltr_1280: Int = 2131100211

    @JvmField
    val ticker_motion_ltr_160: Int = 2131100212

    @JvmField
    val ticker_motion_ltr_1600: Int = 2131100213

    @JvmField
    val ticker_motion_ltr_192: Int = 2131100214

    @JvmField
    val ticker_motion_ltr_224: Int = 2131100215

    @JvmField
    val ticker_motion_ltr_256: Int = 2131100216

    @JvmField
    val ticker_motion_ltr_288: Int = 2131100217

    @JvmField
    val ticker_motion_ltr_32: Int = 2131100218

    @JvmField
    val ticker_motion_ltr_320: Int = 2131100219

    @JvmField
    val ticker_motion_ltr_352: Int = 2131100220

    @JvmField
    val ticker_motion_ltr_384: Int = 2131100221

    @JvmField
    val ticker_motion_ltr_416: Int = 2131100222

    @JvmField
    val ticker_motion_ltr_448: Int = 2131100223

    @JvmField
    val ticker_motion_ltr_48: Int = 2131100224

    @JvmField
    val ticker_motion_ltr_480: Int = 2131100225

    @JvmField
    val ticker_motion_ltr_512: Int = 2131100226

    @JvmField
    val ticker_motion_ltr_64: Int = 2131100227

    @JvmField
    val ticker_motion_ltr_640: Int = 2131100228

    @JvmField
    val ticker_motion_ltr_768: Int = 2131100229

    @JvmField
    val ticker_motion_ltr_80: Int = 2131100230

    @JvmField
    val ticker_motion_ltr_896: Int = 2131100231

    @JvmField
    val ticker_motion_ltr_96: Int = 2131100232

    /**
     * ticker_motion_rtl_N = ticker_motion_ltr_N + 25. For N = 1024: 2131100208 + 25 = 2131100233.
     */
    @JvmField
    val ticker_motion_rtl_1024: Int = 2131100233

    @JvmField
    val ticker_motion_rtl_112: Int = 2131100234

    @JvmField
    val ticker_motion_rtl_128: Int = 2131100235

    @JvmField
    val ticker_motion_rtl_1280: Int = 2131100236

    @JvmField
    val ticker_motion_rtl_160: Int = 2131100237

    @JvmField
    val ticker_motion_rtl_1600: Int = 2131100238

    @JvmField
    val ticker_motion_rtl_192: Int = 2131100239

    @JvmField
    val ticker_motion_rtl_224: Int = 2131100240

    @JvmField
    val ticker_motion_rtl_256: Int = 2131100241

    @JvmField
    val ticker_motion_rtl_288: Int = 2131100242

    @JvmField
    val ticker_motion_rtl_32: Int = 2131100243

    @JvmField
    val ticker_motion_rtl_320: Int = 2131100244

    @JvmField
    val ticker_motion_rtl_352: Int = 2131100245

    @JvmField
    val ticker_motion_rtl_384: Int = 2131100246

    @JvmField
    val ticker_motion_rtl_416: Int = 2131100247

    @JvmField
    val ticker_motion_rtl_448: Int = 2131100248

    @JvmField
    val ticker_motion_rtl_48: Int = 2131100249

    @JvmField
    val ticker_motion_rtl_480: Int = 2131100250

    @JvmField
    val ticker_motion_rtl_512: Int = 2131100251

    @JvmField
    val ticker_motion_rtl_64: Int = 2131100252

    @JvmField
    val ticker_motion_rtl_640: Int = 2131100253

    @JvmField
    val ticker_motion_rtl_768: Int = 2131100254

    @JvmField
    val ticker_motion_rtl_80: Int = 2131100255

    @JvmField
    val ticker_motion_rtl_896: Int = 2131100256

    @JvmField
    val ticker_motion_rtl_96: Int = 2131100257

    /**
     * ticker_motion_up_N = ticker_motion_ltr_N + 50. For N = 1024: 2131100258, which matches the
     * value below.
     */
    @JvmField
    val ticker_motion_up_1024: Int = 2131100258

    @JvmField
    val ticker_motion_up_112: Int = 2131100259

    @JvmField
    val ticker_motion_up_128: Int = 2131100260

    @JvmField
    val ticker_motion_up_1280: Int = 2131100261

    @JvmField
    val ticker_motion_up_160: Int = 2131100262

    @JvmField
    val ticker_motion_up_1600: Int = 2131100263

    @JvmField
    val ticker_motion_up_192: Int = 2131100264

    @JvmField
    val ticker_motion_up_224: Int = 2131100265

    @JvmField
    val ticker_motion_up_256: Int = 2131100266

    @JvmField
    val ticker_motion_up_288: Int = 2131100267

    @JvmField
    val ticker_motion_up_32: Int = 2131100268

    @JvmField
    val ticker_motion_up_320: Int = 2131100269

    @JvmField
    val ticker_motion_up_352: Int = 2131100270

    @JvmField
    val ticker_motion_up_384: Int = 2131100271

    @JvmField
    val ticker_motion_up_416: Int = 2131100272

    @JvmField
    val ticker_motion_up_448: Int = 2131100273

    @JvmField
    val ticker_motion_up_48: Int = 2131100274

    @JvmField
    val ticker_motion_up_480: Int = 2131100275

    @JvmField
    val ticker_motion_up_512: Int = 2131100276

    @JvmField
    val ticker_motion_up_64: Int = 2131100277

    @JvmField
    val ticker_motion_up_640: Int = 2131100278

    @JvmField
    val ticker_motion_up_768: Int = 2131100279

    @JvmField
    val ticker_motion_up_80: Int = 2131100280

    @JvmField
    val ticker_motion_up_896: Int = 2131100281

    @JvmField
    val ticker_motion_up_96: Int = 2131100282

    /**
     * ticker_native_ has only ltr and rtl families, 50 entries, with no up family. A caller
     * choosing a direction for this family has no up entry to reach.
     */
    @JvmField
    val ticker_native_ltr_1024: Int = 2131100283

    @JvmField
    val ticker_native_ltr_112: Int = 2131100284

    @JvmField
    val ticker_native_ltr_128: Int = 2131100285

    @JvmField
    val ticker_native_ltr_1280: Int = 2131100286

    @JvmField
    val ticker_native_ltr_160: Int = 2131100287

    @JvmField
    val ticker_native_ltr_1600: Int = 2131100288

    @JvmField
    val ticker_native_ltr_192: Int = 2131100289

    @JvmField
    val ticker_native_ltr_224: Int = 2131100290

    @JvmField
    val ticker_native_ltr_256: Int = 2131100291

    @JvmField
    val ticker_native_ltr_288: Int = 2131100292

    @JvmField
    val ticker_native_ltr_32: Int = 2131100293

    @JvmField
    val ticker_native_ltr_320: Int = 2131100294

    @JvmField
    val ticker_native_ltr_352: Int = 2131100295

    @JvmField
    val ticker_native_ltr_384: Int = 2131100296

    @JvmField
    val ticker_native_ltr_416: Int = 2131100297

    @JvmField
    val ticker_native_ltr_448: Int = 2131100298

    @JvmField
    val ticker_native_ltr_48: Int = 2131100299

    @JvmField
    val ticker_native_ltr_480: Int = 2131100300

    @JvmField
    val ticker_native_ltr_512: Int = 2131100301

    @JvmField
    val ticker_native_ltr_64: Int = 2131100302

    @JvmField
    val ticker_native_ltr_640: Int = 2131100303

    @JvmField
    val ticker_native_ltr_768: Int = 2131100304

    @JvmField
    val ticker_native_ltr_80: Int = 2131100305

    @JvmField
    val ticker_native_ltr_896: Int = 2131100306

    @JvmField
    val ticker_native_ltr_96: Int = 2131100307

    /**
     * ticker_native_rtl_N = ticker_native_ltr_N + 25. For N = 32: 2131100293 + 25 = 2131100318.
     */
    @JvmField
    val ticker_native_rtl_1024: Int = 2131100308

    @JvmField
    val ticker_native_rtl_112: Int = 2131100309

    @JvmField
    val ticker_native_rtl_128: Int = 2131100310

    @JvmField
    val ticker_native_rtl_1280: Int = 2131100311

    @JvmField
    val ticker_native_rtl_160: Int = 2131100312

    @JvmField
    val ticker_native_rtl_1600: Int = 2131100313

    @JvmField
    val ticker_native_rtl_192: Int = 2131100314

    @JvmField
    val ticker_native_rtl_224: Int = 2131100315

    @JvmField
    val ticker_native_rtl_256: Int = 2131100316

    @JvmField
    val ticker_native_rtl_288: Int = 2131100317

    @JvmField
    val ticker_native_rtl_32: Int = 2131100318

    @JvmField
    val ticker_native_rtl_320: Int = 2131100319

    @JvmField
    val ticker_native_rtl_352: Int = 2131100320

    @JvmField
    val ticker_native_rtl_384: Int = 2131100321

    @JvmField
    val ticker_native_rtl_416: Int = 2131100322

    @JvmField
    val ticker_native_rtl_448: Int = 2131100323

    @JvmField
    val ticker_native_rtl_48: Int = 2131100324

    @JvmField
    val ticker_native_rtl_480: Int = 2131100325

    @JvmField
    val ticker_native_rtl_512: Int = 2131100326

    @JvmField
    val ticker_native_rtl_64: Int = 2131100327

    @JvmField
    val ticker_native_rtl_640: Int = 2131100328

    @JvmField
    val ticker_native_rtl_768: Int = 2131100329

    @JvmField
    val ticker_native_rtl_80: Int = 2131100330

    @JvmField
    val ticker_native_rtl_896: Int = 2131100331

    @JvmField
    val ticker_native_rtl_96: Int = 2131100332

    /**
     * ticker_news_ltr (2131100333) and ticker_news_rtl (2131100334) carry no size suffix.
     */
    @JvmField
    val ticker_news_ltr: Int = 2131100333

    @JvmField
    val ticker_news_rtl: Int = 2131100334

    /**
     * The strip layouts are split by axis, x and y, rather than by direction, each over the same
     * 25 size suffixes. ticker_strip_x_1024 starts at 2131100335.
     */
    @JvmField
    val ticker_strip_x_1024: Int = 2131100335

    @JvmField
    val ticker_strip_x_112: Int = 2131100336

    @JvmField
    val ticker_strip_x_128: Int = 2131100337

    @JvmField
    val ticker_strip_x_1280: Int = 2131100338

    @JvmField
    val ticker_strip_x_160: Int = 2131100339

    @JvmField
    val ticker_strip_x_1600: Int = 2131100340

    @JvmField
    val ticker_strip_x_192: Int = 2131100341

    @JvmField
    val ticker_strip_x_224: Int = 2131100342

    @JvmField
    val ticker_strip_x_256: Int = 2131100343

    @JvmField
    val ticker_strip_x_288: Int = 2131100344

    @JvmField
    val ticker_strip_x_32: Int = 2131100345

    @JvmField
    val ticker_strip_x_320: Int = 2131100346

    @JvmField
    val ticker_strip_x_352: Int = 2131100347

    @JvmField
    val ticker_strip_x_384: Int = 2131100348

    @JvmField
    val ticker_strip_x_416: Int = 2131100349

    @JvmField
    val ticker_strip_x_448: Int = 2131100350

    @JvmField
    val ticker_strip_x_48: Int = 2131100351

    @JvmField
    val ticker_strip_x_480: Int = 2131100352

    @JvmField
    val ticker_strip_x_512: Int = 2131100353

    @JvmField
    val ticker_strip_x_64: Int = 2131100354

    @JvmField
    val ticker_strip_x_640: Int = 2131100355

    @JvmField
    val ticker_strip_x_768: Int = 2131100356

    @JvmField
    val ticker_strip_x_80: Int = 2131100357

    @JvmField
    val ticker_strip_x_896: Int = 2131100358

    @JvmField
    val ticker_strip_x_96: Int = 2131100359

    /**
     * ticker_strip_y_N = ticker_strip_x_N + 25. For N = 64: 2131100354 + 25 = 2131100379.
     */
    @JvmField
    val ticker_strip_y_1024: Int = 2131100360

    @JvmField
    val ticker_strip_y_112: Int = 2131100361

    @JvmField
    val ticker_strip_y_128: Int = 2131100362

    @JvmField
    val ticker_strip_y_1280: Int = 2131100363

    @JvmField
    val ticker_strip_y_160: Int = 2131100364

    @JvmField
    val ticker_strip_y_1600: Int = 2131100365

    @JvmField
    val ticker_strip_y_192: Int = 2131100366

    @JvmField
    val ticker_strip_y_224: Int = 2131100367

    @JvmField
    val ticker_strip_y_256: Int = 2131100368

    @JvmField
    val ticker_strip_y_288: Int = 2131100369

    @JvmField
    val ticker_strip_y_32: Int = 2131100370

    @JvmField
    val ticker_strip_y_320: Int = 2131100371

    @JvmField
    val ticker_strip_y_352: Int = 2131100372

    @JvmField
    val ticker_strip_y_384: Int = 2131100373

    @JvmField
    val ticker_strip_y_416: Int = 2131100374

    @JvmField
    val ticker_strip_y_448: Int = 2131100375

    @JvmField
    val ticker_strip_y_48: Int = 2131100376

    @JvmField
    val ticker_strip_y_480: Int = 2131100377

    @JvmField
    val ticker_strip_y_512: Int = 2131100378

    @JvmField
    val ticker_strip_y_64: Int = 2131100379

    @JvmField
    val ticker_strip_y_640: Int = 2131100380

    @JvmField
    val ticker_strip_y_768: Int = 2131100381

    @JvmField
    val ticker_strip_y_80: Int = 2131100382

    @JvmField
    val ticker_strip_y_896: Int = 2131100383

    @JvmField
    val ticker_strip_y_96: Int = 2131100384

    /**
     * ticker_tile and ticker_vertical (2131100385, 2131100386) close the ticker layouts.
     */
    @JvmField
    val ticker_tile: Int = 2131100385

    @JvmField
    val ticker_vertical: Int = 2131100386

    /**
     * Six widget_ layouts end the layout range at 2131100392. The xml and string objects each list
     * ten widget_ names, so countdown, custom, news and reminder have no widget_-named layout
     * here.
     */
    @JvmField
    val widget_combined: Int = 2131100387

    @JvmField
    val widget_double: Int = 2131100388

    @JvmField
    val widget_eight: Int = 2131100389

    @JvmField
    val widget_four: Int = 2131100390

    @JvmField
    val widget_single: Int = 2131100391

    @JvmField
    val widget_square: Int = 2131100392
  }

  /**
   * Holds one mipmap entry. It is distinct from drawable.ic_launcher even though the names match.
   */
  object mipmap {
    @JvmField
    val ic_launcher: Int = 2131165184
  }

  /**
   * Holds 29 raw entries from 2131230720 to 2131230748, grouped as azan_ (10), dhikr_ (2), dua_
   * (4) and reminder_ (13).
   */
  object raw {
    /**
     * The ten azan_ entries run 2131230720 to 2131230729 in text order of their suffixes.
     */
    @JvmField
    val azan_aghaei: Int = 2131230720

    @JvmField
    val azan_aghati: Int = 2131230721

    @JvmField
    val azan_chime: Int = 2131230722

    @JvmField
    val azan_entezar: Int = 2131230723

    @JvmField
    val azan_ghalwash: Int = 2131230724

    @JvmField
    val azan_mansouri: Int = 2131230725

    @JvmField
    val azan_moazzenzadeh: Int = 2131230726

    @JvmField
    val azan_salawat: Int = 2131230727

    @JvmField
    val azan_salim: Int = 2131230728

    @JvmField
    val azan_shakernejad: Int = 2131230729

    /**
     * dhikr_goal and dhikr_registered are 2131230730 and 2131230731.
     */
    @JvmField
    val dhikr_goal: Int = 2131230730

    @JvmField
    val dhikr_registered: Int = 2131230731

    /**
     * The four dua_ entries run 2131230732 to 2131230735.
     */
    @JvmField
    val dua_faraj: Int = 2131230732

    @JvmField
    val dua_hujjat: Int = 2131230733

    @JvmField
    val dua_noor: Int = 2131230734

    @JvmField
    val dua_sari: Int = 2131230735

    /**
     * The reminder_attached_ suffixes sort as text: 10, 15, 20, 25, then 5. reminder_attached_5 is
     * therefore the last of the five at 2131230740, one above _25 (2131230739), while _10 is
     * 2131230736.
     */
    @JvmField
    val reminder_attached_10: Int = 2131230736

    @JvmField
    val reminder_attached_15: Int = 2131230737

    @JvmField
    val reminder_attached_20: Int = 2131230738

    @JvmField
    val reminder_attached_25: Int = 2131230739

    @JvmField
    val reminder_attached_5: Int = 2131230740

    /**
     * The four reminder_ding_ entries run 2131230741 to 2131230744.
     */
    @JvmField
    val reminder_ding_classic: Int = 2131230741

    @JvmField
    val reminder_ding_glass: Int = 2131230742

    @JvmField
    val reminder_ding_soft: Int = 2131230743

    @JvmField
    val reminder_ding_triple: Int = 2131230744

    /**
     * The four reminder_tune_ entries close the raw range at 2131230748.
     */
    @JvmField
    val reminder_tune_breeze: Int = 2131230745

    @JvmField
    val reminder_tune_dawn: Int = 2131230746

    @JvmField
    val reminder_tune_light: Int = 2131230747

    @JvmField
    val reminder_tune_peace: Int = 2131230748
  }

  /**
   * Holds 15 string entries from 2131296256 to 2131296270. Ten of them are widget_ labels whose
   * names match the ten xml entries one for one, but the numbers differ because each object has
   * its own range.
   */
  object string {
    /**
     * app_name, countdown_settings and rule_type (2131296256 to 2131296258) sort ahead of every
     * widget_ string.
     */
    @JvmField
    val app_name: Int = 2131296256

    @JvmField
    val countdown_settings: Int = 2131296257

    @JvmField
    val rule_type: Int = 2131296258

    /**
     * The widget_ strings include two description entries, widget_combined_description and
     * widget_description, which sit among the labels by text order at 2131296260 and 2131296263.
     */
    @JvmField
    val widget_combined: Int = 2131296259

    @JvmField
    val widget_combined_description: Int = 2131296260

    @JvmField
    val widget_countdown: Int = 2131296261

    @JvmField
    val widget_custom: Int = 2131296262

    @JvmField
    val widget_description: Int = 2131296263

    @JvmField
    val widget_double: Int = 2131296264

    @JvmField
    val widget_eight: Int = 2131296265

    @JvmField
    val widget_four: Int = 2131296266

    @JvmField
    val widget_news: Int = 2131296267

    @JvmField
    val widget_reminder: Int = 2131296268

    @JvmField
    val widget_single: Int = 2131296269

    @JvmField
    val widget_square: Int = 2131296270
  }

  /**
   * Holds nine style entries from 2131361792 to 2131361800, sorted as text with capitals. The Dark
   * variants for AppTheme, WheelMonthTheme and WheelTheme appear together, so each one is not next
   * to its plain counterpart.
   */
  object style {
    @JvmField
    val AppTheme: Int = 2131361792

    @JvmField
    val BaseAppTheme: Int = 2131361793

    /**
     * DarkAppTheme, DarkDialog, DarkWheelMonthTheme and DarkWheelTheme take 2131361794 to
     * 2131361797. PastelDialog follows at 2131361798.
     */
    @JvmField
    val DarkAppTheme: Int = 2131361794

    @JvmField
    val DarkDialog: Int = 2131361795

    @JvmField
    val DarkWheelMonthTheme: Int = 2131361796

    @JvmField
    val DarkWheelTheme: Int = 2131361797

    @JvmField
    val PastelDialog: Int = 2131361798

    @JvmField
    val WheelMonthTheme: Int = 2131361799

    @JvmField
    val WheelTheme: Int = 2131361800
  }

  /**
   * Holds ten xml entries from 2131427328 to 2131427337, one for each widget_ name that the string
   * object also lists.
   */
  object xml {
    /**
     * xml.widget_combined (2131427328) shares its name with layout.widget_combined and
     * string.widget_combined, but the three hold different numbers, and the qualifying object
     * decides which resource is meant.
     */
    @JvmField
    val widget_combined: Int = 2131427328

    @JvmField
    val widget_countdown: Int = 2131427329

    @JvmField
    val widget_custom: Int = 2131427330

    @JvmField
    val widget_double: Int = 2131427331

    @JvmField
    val widget_eight: Int = 2131427332

    @JvmField
    val widget_four: Int = 2131427333

    @JvmField
    val widget_news: Int = 2131427334

    @JvmField
    val widget_reminder: Int = 2131427335

    @JvmField
    val widget_single: Int = 2131427336

    @JvmField
    val widget_square: Int = 2131427337
  }
}
