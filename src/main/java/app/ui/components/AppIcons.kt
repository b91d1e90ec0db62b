/*
 * The app's icons. Each is one plain solid shape on a 24×24 grid, filled black so Icon's tint
 * colours it: arrows are triangles, close is a cross, check a tick, search a ring with a handle,
 * and the other icons are told apart by their outline (polygons, stars, bars, dots). The several
 * names screens use for one meaning (Search, search, search()) give the same shape. IconSet is
 * the name some screens use for this object.
 */
package app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

typealias IconSet = AppIcons

object AppIcons {
    // Arrows.
    @JvmField val Back: ImageVector = icon("back") { triangle(270f) }
    /**
     * An alias has to be declared below the icon it names. Object properties initialise top to
     * bottom, and a reference to one not yet set would read null.
     */
    @JvmField val ArrowLeft: ImageVector = Back
    @JvmField val arrowLeft: ImageVector = Back
    /**
     * triangle(90f) with the defaults points right: its corners fall at (20, 12), (8, 18.93) and
     * (8, 5.07).
     */
    @JvmField val ChevronRight: ImageVector = icon("chevron_right") { triangle(90f) }
    @JvmField val chevronRight: ImageVector = ChevronRight
    @JvmField val Chevron: ImageVector = ChevronRight
    @JvmField val chevron: ImageVector = ChevronRight
    /**
     * The shaft ends at x 14, which is where the head's back edge sits (17 minus half of r 6), so
     * shaft and head meet without a gap.
     */
    @JvmField val EnterArrow: ImageVector = icon("enter_arrow") { rect(3f, 10f, 14f, 14f); triangle(90f, cx = 17f, r = 6f) }
    @JvmField val Upload: ImageVector = icon("upload") { triangle(0f, cy = 9f, r = 7f); rect(10f, 12f, 14f, 21f) }
    @JvmField val Update: ImageVector = icon("update") { triangle(180f, cy = 15f, r = 7f); rect(10f, 3f, 14f, 12f) }

    // Actions.
    @JvmField val Add: ImageVector = icon("add") { plus() }
    @JvmField val plus: ImageVector = Add
    @JvmField val minus: ImageVector = icon("minus") { rect(4f, 10.5f, 20f, 13.5f) }
    /**
     * The same plus shape turned 45 degrees gives a diagonal cross.
     */
    @JvmField val close: ImageVector = icon("close") { plus(rotation = 45f) }
    @JvmField val Delete: ImageVector = icon("delete") { rect(6f, 7f, 18f, 21f); rect(4f, 3f, 20f, 5.5f) }
    /**
     * Three dots, each of radius 2.2, spaced 7 apart along y 12.
     */
    @JvmField val More: ImageVector = icon("more") { circle(5f, 12f, 2.2f); circle(12f, 12f, 2.2f); circle(19f, 12f, 2.2f) }
    @JvmField val more: ImageVector = More
    /**
     * The ring's outer edge crosses the diagonal near (14.95, 14.95), so the handle starting at
     * (14.5, 14.5) runs from inside the ring's band.
     */
    @JvmField val Search: ImageVector = icon("search") { ring(10f, 10f, 7f, 4.5f); bar(14.5f, 14.5f, 21f, 21f, 1.8f) }
    @JvmField val search: ImageVector = Search
    @JvmField val Share: ImageVector = icon("share") { circle(18f, 5f, 3f); circle(6f, 12f, 3f); circle(18f, 19f, 3f); bar(6f, 12f, 18f, 5f, 1f); bar(6f, 12f, 18f, 19f, 1f) }
    @JvmField val share: ImageVector = Share
    @JvmField val Scan: ImageVector = icon("scan") { frame(3f, 3f, 21f, 21f, 2f); rect(6f, 11f, 18f, 13f) }
    @JvmField val scan: ImageVector = Scan
    @JvmField val Logout: ImageVector = icon("logout") { frame(3f, 3f, 13f, 21f, 2f); triangle(90f, cx = 18f, r = 5f) }
    @JvmField val Lock: ImageVector = icon("lock") { rect(5f, 11f, 19f, 21f); ring(12f, 10f, 5f, 3f) }
    @JvmField val unlocked: ImageVector = icon("unlocked") { rect(5f, 11f, 19f, 21f); ring(16f, 7f, 4.5f, 2.5f) }
    @JvmField val visibility: ImageVector = icon("visibility") { ellipse(12f, 12f, 10f, 6f); circle(12f, 12f, 2.5f) }
    @JvmField val EditIcon: ImageVector = icon("edit") { bar(5f, 19f, 19f, 5f, 2.5f); triangle(225f, cx = 4f, cy = 20f, r = 2.5f) }

    // Choices.
    @JvmField val Checked: ImageVector = icon("checked") { tick() }
    @JvmField val checked: ImageVector = Checked
    @JvmField val done: ImageVector = Checked
    @JvmField val Unchecked: ImageVector = icon("unchecked") { frame(4f, 4f, 20f, 20f, 2f) }
    @JvmField val unchecked: ImageVector = Unchecked
    /**
     * Even-odd filling counts the centre three times (outer circle, inner circle, dot), so it is
     * filled. The band between radius 7 and 4.5 is counted twice and stays empty.
     */
    @JvmField val radioChecked: ImageVector = icon("radio_checked") { ring(12f, 12f, 9f, 7f); circle(12f, 12f, 4.5f) }
    @JvmField val radioUnchecked: ImageVector = icon("radio_unchecked") { ring(12f, 12f, 9f, 7f) }
    /**
     * The disc is filled, so the tick inside it shows as a cut-out.
     */
    @JvmField val Success: ImageVector = icon("success") { circleWithTick() }
    @JvmField val success: ImageVector = Success
    /**
     * star(8, 10, 7.5) alternates sixteen corners between radius 10 and 7.5, which gives a shallow
     * eight-pointed seal.
     */
    @JvmField val verified: ImageVector = icon("verified") { star(8, 10f, 7.5f) }

    // Status.
    @JvmField val Info: ImageVector = icon("info") { circle(12f, 5f, 2f); rect(10f, 9f, 14f, 20f) }
    @JvmField val Notice: ImageVector = icon("notice") { triangle(270f, cx = 9f, r = 7f); rect(15f, 6f, 17f, 18f); rect(19f, 4f, 21f, 20f) }
    @JvmField val notice: ImageVector = Notice
    @JvmField val ANNOUNCEMENT: ImageVector = Notice
    @JvmField val warning: ImageVector = icon("warning") { triangle(0f, cy = 13f, r = 10f) }
    /**
     * A rotation of half a step (360 / 8 / 2 = 22.5) puts a flat edge on top of the octagon
     * instead of a corner.
     */
    @JvmField val commonError: ImageVector = icon("error") { polygon(8, 10f, 22.5f) }
    @JvmField val NotFound: ImageVector = icon("not_found") { ring(12f, 12f, 9f, 6f); bar(5f, 19f, 19f, 5f, 1.5f) }
    @JvmField val loading: ImageVector = icon("loading") { ring(12f, 12f, 9f, 6f); rect(11f, 1f, 13f, 8f) }
    @JvmField val emptyState: ImageVector = icon("empty") { frame(3f, 6f, 21f, 20f, 2f); rect(3f, 4f, 10f, 6f) }
    /**
     * This is the only icon given a non-black fill. The grey matters only where the icon is drawn
     * without a tint.
     */
    @JvmField val unknown: ImageVector = icon("unknown", Color(0xFFB0B4BA)) { rect(4f, 4f, 20f, 20f) }
    /**
     * polygon(4, 9f, 0f) is a square standing on a corner, radius 9.
     */
    @JvmField val Fallback: ImageVector = icon("fallback") { polygon(4, 9f, 0f) }
    @JvmField val fallback: ImageVector = Fallback
    @JvmField val placeholderIcon: ImageVector = unknown

    // Places and pages.
    @JvmField val Home: ImageVector = icon("home") { triangle(0f, cy = 9f, r = 9f); rect(6f, 11f, 18f, 21f) }
    @JvmField val home: ImageVector = Home
    @JvmField val Settings: ImageVector = icon("settings") { gear() }
    @JvmField val settings: ImageVector = Settings
    @JvmField val Message: ImageVector = icon("message") { rect(3f, 4f, 21f, 16f); triangle(180f, cx = 8f, cy = 18f, r = 3f) }
    @JvmField val message: ImageVector = Message
    @JvmField val Messages: ImageVector = Message
    @JvmField val chatIcon: ImageVector = icon("chat") { ellipse(12f, 11f, 9f, 7f); triangle(200f, cx = 7f, cy = 19f, r = 3f) }
    @JvmField val groupChat: ImageVector = icon("group_chat") { ellipse(10f, 10f, 8f, 6f); ellipse(16f, 15f, 6f, 4.5f) }
    @JvmField val User: ImageVector = icon("user") { circle(12f, 8f, 4.5f); ellipse(12f, 20f, 8f, 5f) }
    @JvmField val user: ImageVector = User
    @JvmField val person: ImageVector = User
    @JvmField val Group: ImageVector = icon("group") { circle(8f, 8f, 3.5f); circle(16f, 8f, 3.5f); ellipse(8f, 19f, 5.5f, 4.5f); ellipse(16f, 19f, 5.5f, 4.5f) }
    @JvmField val Team: ImageVector = icon("team") { circle(12f, 6f, 3f); circle(5f, 12f, 3f); circle(19f, 12f, 3f); ellipse(12f, 20f, 7f, 3.5f) }
    @JvmField val Family: ImageVector = icon("family") { circle(8f, 7f, 3.5f); circle(17f, 10f, 2.5f); ellipse(8f, 18f, 5.5f, 5f); ellipse(17f, 19f, 4f, 3.5f) }
    @JvmField val Invite: ImageVector = icon("invite") { circle(9f, 8f, 4f); ellipse(9f, 19f, 7f, 4.5f); plus(cx = 19f, cy = 9f, size = 8f) }
    @JvmField val inviteIcon: ImageVector = Invite
    @JvmField val InviteFriend: ImageVector = Invite
    @JvmField val invited: ImageVector = icon("invited") { circle(9f, 8f, 4f); ellipse(9f, 19f, 7f, 4.5f); tick(cx = 19f, cy = 9f, scale = 0.4f) }
    @JvmField val Address: ImageVector = icon("address") { pin() }
    @JvmField val address: ImageVector = Address
    @JvmField val Location: ImageVector = Address
    @JvmField val LocationIcon: ImageVector = Address
    @JvmField val Help: ImageVector = icon("help") { ring(12f, 9f, 6f, 3.5f); rect(10.5f, 13f, 13.5f, 17f); circle(12f, 20.5f, 1.6f) }
    @JvmField val help: ImageVector = Help
    @JvmField val Support: ImageVector = icon("support") { ring(12f, 12f, 8f, 6f); rect(2f, 10f, 6f, 17f); rect(18f, 10f, 22f, 17f) }
    @JvmField val support: ImageVector = Support
    @JvmField val Feedback: ImageVector = icon("feedback") { rect(3f, 3f, 21f, 16f); triangle(180f, cx = 12f, cy = 18f, r = 4f) }
    @JvmField val Privacy: ImageVector = icon("privacy") { shield() }
    /**
     * The right half of the inner disc is filled and the left half stays open inside the ring.
     */
    @JvmField val Theme: ImageVector = icon("theme") { halfCircle() }
    @JvmField val FontSize: ImageVector = icon("font_size") { triangle(0f, cx = 9f, cy = 13f, r = 9f); triangle(0f, cx = 18f, cy = 16f, r = 5f) }
    @JvmField val Sound: ImageVector = icon("sound") { rect(3f, 9f, 8f, 15f); triangle(270f, cx = 11f, r = 7f); rect(17f, 6f, 19f, 18f) }
    @JvmField val Video: ImageVector = icon("video") { rect(2f, 6f, 16f, 18f); triangle(270f, cx = 19f, r = 4f) }
    @JvmField val Image: ImageVector = icon("image") { frame(3f, 4f, 21f, 20f, 2f); triangle(0f, cx = 10f, cy = 14f, r = 5f); circle(16f, 9f, 2f) }
    @JvmField val ImageIcon: ImageVector = Image
    @JvmField val Document: ImageVector = icon("document") { rect(5f, 2f, 19f, 22f) }
    @JvmField val description: ImageVector = Document
    @JvmField val rulesIcon: ImageVector = icon("rules") { rect(4f, 4f, 20f, 6.5f); rect(4f, 10.5f, 20f, 13f); rect(4f, 17f, 14f, 19.5f) }
    @JvmField val calendar: ImageVector = icon("calendar") { frame(3f, 5f, 21f, 21f, 2f); rect(3f, 5f, 21f, 10f); rect(7f, 2f, 9f, 6f); rect(15f, 2f, 17f, 6f) }
    @JvmField val phone: ImageVector = icon("phone") { rect(7f, 2f, 17f, 22f); }
    @JvmField val phoneIcon: ImageVector = phone
    @JvmField val wechat: ImageVector = icon("wechat") { ellipse(9f, 10f, 7f, 5.5f); ellipse(16f, 15f, 6f, 4.5f) }
    @JvmField val Wechat: ImageVector = wechat
    @JvmField val qqIcon: ImageVector = icon("qq") { ellipse(12f, 11f, 6f, 8f); ellipse(12f, 20f, 8f, 2.5f) }

    // Content sections.
    @JvmField val Task: ImageVector = icon("task") { frame(4f, 3f, 20f, 21f, 2f); tick(cx = 12f, cy = 13f, scale = 0.55f) }
    @JvmField val task: ImageVector = Task
    @JvmField val taskIcon: ImageVector = Task
    @JvmField val Enrollments: ImageVector = icon("enrollments") { rect(4f, 3f, 20f, 6f); rect(4f, 9f, 20f, 12f); rect(4f, 15f, 20f, 18f) }
    @JvmField val Records: ImageVector = icon("records") { rect(3f, 4f, 6f, 7f); rect(8f, 4f, 21f, 7f); rect(3f, 10.5f, 6f, 13.5f); rect(8f, 10.5f, 21f, 13.5f); rect(3f, 17f, 6f, 20f); rect(8f, 17f, 21f, 20f) }
    @JvmField val Record: ImageVector = Records
    @JvmField val orders: ImageVector = icon("orders") { rect(5f, 3f, 19f, 21f); rect(8f, 7f, 16f, 9f) }
    @JvmField val orderStatus: ImageVector = orders
    @JvmField val Reading: ImageVector = icon("reading") { book() }
    @JvmField val readingIcon: ImageVector = Reading
    @JvmField val Article: ImageVector = Reading
    @JvmField val Subscriptions: ImageVector = icon("subscriptions") { rect(3f, 8f, 21f, 21f); rect(5f, 5f, 19f, 6.5f); rect(7f, 2f, 17f, 3.5f) }
    @JvmField val subscriptions: ImageVector = Subscriptions
    @JvmField val Bookmark: ImageVector = icon("bookmark") { bookmark() }
    @JvmField val Shop: ImageVector = icon("shop") { rect(4f, 9f, 20f, 21f); ring(12f, 8f, 5f, 3f) }
    /**
     * Here a rotation of 30, half of 60, likewise gives the hexagon a flat top. badgeIcon uses
     * rotation 0 and stands on a corner.
     */
    @JvmField val product: ImageVector = icon("product") { polygon(6, 10f, 30f) }
    @JvmField val Product: ImageVector = product
    @JvmField val Detail: ImageVector = Document
    @JvmField val shipping: ImageVector = icon("shipping") { rect(2f, 6f, 15f, 17f); rect(15f, 10f, 21f, 17f); circle(7f, 19f, 2.2f); circle(17f, 19f, 2.2f) }
    @JvmField val Leaderboard: ImageVector = icon("leaderboard") { rect(3f, 12f, 8f, 21f); rect(9.5f, 5f, 14.5f, 21f); rect(16f, 9f, 21f, 21f) }
    @JvmField val leaderboard: ImageVector = Leaderboard
    @JvmField val SignIn: ImageVector = icon("sign_in") { frame(3f, 5f, 21f, 21f, 2f); tick(cx = 12f, cy = 14f, scale = 0.5f) }
    @JvmField val CheckIn: ImageVector = SignIn
    @JvmField val signInIcon: ImageVector = SignIn
    @JvmField val tileIcon: ImageVector = icon("tile") { rect(3f, 3f, 11f, 11f); rect(13f, 3f, 21f, 11f); rect(3f, 13f, 11f, 21f); rect(13f, 13f, 21f, 21f) }
    @JvmField val Asset: ImageVector = icon("asset") { rect(2f, 6f, 22f, 19f); rect(15f, 10f, 22f, 15f) }

    // Rewards.
    @JvmField val Reward: ImageVector = icon("reward") { star(5, 10f, 4f) }
    @JvmField val reward: ImageVector = Reward
    @JvmField val rewardIcon: ImageVector = Reward
    /**
     * As with radioChecked, the centre disc lands inside the ring's hole and shows filled. Between
     * radius 8 and 5 the coin stays empty.
     */
    @JvmField val coin: ImageVector = icon("coin") { ring(12f, 12f, 10f, 8f); circle(12f, 12f, 5f) }
    @JvmField val Gift: ImageVector = icon("gift") { rect(3f, 8f, 21f, 12f); rect(5f, 12f, 19f, 21f); triangle(180f, cx = 9f, cy = 6f, r = 2.5f); triangle(180f, cx = 15f, cy = 6f, r = 2.5f) }
    @JvmField val gift: ImageVector = Gift
    @JvmField val giftIcon: ImageVector = Gift
    /**
     * 24 steps alternating radius 10 and 8 give a twelve-pointed rosette.
     */
    @JvmField val sfGiftBadge: ImageVector = icon("gift_badge") { star(12, 10f, 8f) }
    @JvmField val rewardBox: ImageVector = icon("reward_box") { rect(3f, 10f, 21f, 21f); triangle(0f, cy = 6f, r = 5f) }
    @JvmField val badgeIcon: ImageVector = icon("badge") { polygon(6, 9f, 0f); rect(9f, 15f, 15f, 23f) }
    @JvmField val heroIcon: ImageVector = icon("hero") { star(6, 10f, 5f) }
    @JvmField val Crown: ImageVector = icon("crown") { crown() }
    @JvmField val makeup: ImageVector = icon("makeup") { diamond() }

    // Age brackets of the profile.
    @JvmField val AgeMinor: ImageVector = icon("age_minor") { polygon(3, 9f, 0f) }
    @JvmField val AgeYoung: ImageVector = icon("age_young") { polygon(5, 9f, 0f) }
    @JvmField val AgeMiddle: ImageVector = icon("age_middle") { polygon(7, 9f, 0f) }
    @JvmField val AgeSenior: ImageVector = icon("age_senior") { polygon(9, 9f, 0f) }
    @JvmField val AgeUndisclosed: ImageVector = icon("age_undisclosed") { ring(12f, 12f, 9f, 6f) }

    /**
     * Function forms for screens that call the icons instead of reading them. Each returns the
     * same instance as the matching property; tipIcon gives Info and shopAddressDelete gives
     * Delete.
     */
    fun search(): ImageVector = Search
    fun close(): ImageVector = close
    fun check(): ImageVector = Checked
    fun chevron(): ImageVector = ChevronRight
    fun chevronRight(): ImageVector = ChevronRight
    fun coin(): ImageVector = coin
    fun reward(): ImageVector = Reward
    fun person(): ImageVector = User
    fun phone(): ImageVector = phone
    fun verified(): ImageVector = verified
    fun EditIcon(): ImageVector = EditIcon
    fun ImageIcon(): ImageVector = Image
    fun LocationIcon(): ImageVector = Address
    fun badgeIcon(): ImageVector = badgeIcon
    fun chatIcon(): ImageVector = chatIcon
    fun description(): ImageVector = Document
    fun emptyState(): ImageVector = emptyState
    fun giftIcon(): ImageVector = Gift
    fun inviteIcon(): ImageVector = Invite
    fun invited(): ImageVector = invited
    fun orderStatus(): ImageVector = orders
    fun phoneIcon(): ImageVector = phone
    fun qqIcon(): ImageVector = qqIcon
    fun readingIcon(): ImageVector = Reading
    fun rewardBox(): ImageVector = rewardBox
    fun rewardIcon(): ImageVector = Reward
    fun rulesIcon(): ImageVector = rulesIcon
    fun shopAddressDelete(): ImageVector = Delete
    fun signInIcon(): ImageVector = SignIn
    fun subscriptions(): ImageVector = Subscriptions
    fun taskIcon(): ImageVector = Task
    fun tileIcon(): ImageVector = tileIcon
    fun tipIcon(): ImageVector = Info
    fun unlocked(): ImageVector = unlocked
    fun visibility(): ImageVector = visibility
}

/** One icon: the shapes [draw] adds, filled with [color] (even-odd, so rings and frames show holes). */
private fun icon(name: String, color: Color = Color.Black, draw: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(fill = SolidColor(color), pathFillType = PathFillType.EvenOdd, pathBuilder = draw)
        .build()

/** A closed polygon through the points of [n] steps around (cx, cy) at radius [r] (and [inner] every other step when set). */
private fun PathBuilder.around(n: Int, cx: Float, cy: Float, r: Float, rotation: Float, inner: Float? = null) {
    // Each step is one corner, so n is the corner count. A star passes twice its point count.
    for (i in 0 until n) {
        // Odd steps take the inner radius when one is set, so corners alternate between the outer
        // and inner radius.
        val radius = if (inner != null && i % 2 == 1) inner else r
        // The 90 degree offset puts step 0 straight up at rotation 0, since y grows downward. For
        // n 3 and rotation 90, the angles come out as 0, 120 and 240 degrees.
        val angle = (rotation - 90f + 360f * i / n) * PI.toFloat() / 180f
        val x = cx + radius * cos(angle)
        val y = cy + radius * sin(angle)
        // moveTo opens a new subpath, so every shape stays separate and even-odd filling can
        // overlap them.
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/**
 * A 40-sided polygon stands in for a circle. Its first corner is at the top.
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) = around(40, cx, cy, r, 0f)

/**
 * Unlike around, this has no rotation offset, so the first point is the rightmost one at (cx + rx,
 * cy). Only the two radii differ from circle.
 */
private fun PathBuilder.ellipse(cx: Float, cy: Float, rx: Float, ry: Float) {
    for (i in 0 until 40) {
        val angle = 2f * PI.toFloat() * i / 40
        val x = cx + rx * cos(angle)
        val y = cy + ry * sin(angle)
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

/** A ring: the outer circle with the inner one cut out. */
private fun PathBuilder.ring(cx: Float, cy: Float, outer: Float, inner: Float) {
    // The inner circle is drawn as a second subpath. Under even-odd filling, what lies inside both
    // circles is left empty.
    circle(cx, cy, outer)
    circle(cx, cy, inner)
}

private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) {
    moveTo(left, top)
    lineTo(right, top)
    lineTo(right, bottom)
    lineTo(left, bottom)
    close()
}

/** A square outline of the given stroke width. */
private fun PathBuilder.frame(left: Float, top: Float, right: Float, bottom: Float, stroke: Float) {
    // The inner rectangle is inset by stroke on every side. For frame(3f, 3f, 21f, 21f, 2f) the
    // hole is 5 to 19 on both axes.
    rect(left, top, right, bottom)
    rect(left + stroke, top + stroke, right - stroke, bottom - stroke)
}

/** A triangle pointing at [rotation] degrees (0 up, 90 right). */
private fun PathBuilder.triangle(rotation: Float, cx: Float = 12f, cy: Float = 12f, r: Float = 8f) =
    around(3, cx, cy, r, rotation)

/**
 * The polygon is centred on the grid at (12, 12). A rotation of 0 puts a corner at the top.
 */
private fun PathBuilder.polygon(sides: Int, r: Float, rotation: Float) = around(sides, 12f, 12f, r, rotation)

/**
 * star(5, 10f, 4f) makes 10 corners: five points at radius 10, starting at (12, 2), with notches
 * at radius 4 between them.
 */
private fun PathBuilder.star(points: Int, r: Float, inner: Float) = around(points * 2, 12f, 12f, r, 0f, inner)

/**
 * The corners land at (12, 2), (22, 12), (12, 22) and (2, 12).
 */
private fun PathBuilder.diamond() = around(4, 12f, 12f, 10f, 0f)

/** A straight bar of half width [half] from (x1, y1) to (x2, y2). */
private fun PathBuilder.bar(x1: Float, y1: Float, x2: Float, y2: Float, half: Float) {
    val dx = x2 - x1
    val dy = y2 - y1
    // The two ends must differ, because the offset below divides by this length.
    val length = kotlin.math.sqrt(dx * dx + dy * dy)
    // (nx, ny) is the bar's direction turned a quarter turn and scaled to half. For the search
    // handle, dx = dy = 6.5 and the length is about 9.19, which gives about (-1.27, 1.27).
    val nx = -dy / length * half
    val ny = dx / length * half
    moveTo(x1 + nx, y1 + ny)
    lineTo(x2 + nx, y2 + ny)
    lineTo(x2 - nx, y2 - ny)
    lineTo(x1 - nx, y1 - ny)
    close()
}

private fun PathBuilder.plus(cx: Float = 12f, cy: Float = 12f, size: Float = 16f, rotation: Float = 0f) {
    // Each arm is size long and size / 5 thick. At the default size 16 that means 4 to 20 across,
    // 3.2 thick.
    val half = size / 2f
    val rad = rotation * PI.toFloat() / 180f
    // At rotation 0, dx = 8 and dy = 0. The first bar runs from (4, 12) to (20, 12).
    val dx = half * cos(rad)
    val dy = half * sin(rad)
    bar(cx - dx, cy - dy, cx + dx, cy + dy, size / 10f)
    // The second bar is the first one turned 90 degrees about the centre. At rotation 0 it runs
    // from (12, 4) to (12, 20).
    bar(cx + dy, cy - dx, cx - dy, cy + dx, size / 10f)
}

/** A tick of two bars, [scale] 1 spanning most of the grid. */
private fun PathBuilder.tick(cx: Float = 12f, cy: Float = 12f, scale: Float = 1f) {
    // With scale 1, s = 8. The short stroke runs from (4, 12) to (9.33, 17.33), and the long one
    // runs up to (20, 6.67).
    val s = scale * 8f
    // Thickness follows scale but never drops below 1.4 × 0.6 = 0.84 half width. invited's tick at
    // scale 0.4 gets 0.84, not 0.56.
    bar(cx - s, cy, cx - s / 3f, cy + s * 2f / 3f, 1.4f * scale.coerceAtLeast(0.6f))
    bar(cx - s / 3f, cy + s * 2f / 3f, cx + s, cy - s * 2f / 3f, 1.4f * scale.coerceAtLeast(0.6f))
}

private fun PathBuilder.circleWithTick() {
    circle(12f, 12f, 10f)
    tick(scale = 0.6f)
}

private fun PathBuilder.gear() {
    // Sixteen corners alternating radius 10 and 8 make eight teeth. The centre circle, covered
    // twice, becomes the hole.
    around(16, 12f, 12f, 10f, 0f, inner = 8f)
    circle(12f, 12f, 3.5f)
}

private fun PathBuilder.pin() {
    // A six-sided outline comes to a point at the bottom (12, 22). The circle at (12, 9) becomes
    // its hole.
    moveTo(12f, 22f)
    lineTo(5f, 11f)
    lineTo(7f, 5f)
    lineTo(12f, 2f)
    lineTo(17f, 5f)
    lineTo(19f, 11f)
    close()
    circle(12f, 9f, 2.5f)
}

private fun PathBuilder.shield() {
    // Flat shoulders at y 5 narrow from y 12 to a point at (12, 22).
    moveTo(12f, 2f)
    lineTo(20f, 5f)
    lineTo(20f, 12f)
    lineTo(12f, 22f)
    lineTo(4f, 12f)
    lineTo(4f, 5f)
    close()
}

private fun PathBuilder.halfCircle() {
    ring(12f, 12f, 10f, 8f)
    // The 21 points sweep from -90 to +90 degrees, from (12, 4) through (20, 12) to (12, 20). They
    // trace the right half of the inner circle.
    for (i in 0..20) {
        val angle = PI.toFloat() * (i / 20f - 0.5f)
        val x = 12f + 8f * cos(angle)
        val y = 12f + 8f * sin(angle)
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    // The close draws the straight edge back up the centre line. The right half is then counted
    // three times and filled, and the left half twice and left empty.
    close()
}

private fun PathBuilder.book() {
    // Two tilted pages meet at the spine with a gap from x 11 to 13, so they stay separate shapes.
    moveTo(2f, 5f)
    lineTo(11f, 7f)
    lineTo(11f, 21f)
    lineTo(2f, 19f)
    close()
    moveTo(13f, 7f)
    lineTo(22f, 5f)
    lineTo(22f, 19f)
    lineTo(13f, 21f)
    close()
}

private fun PathBuilder.bookmark() {
    moveTo(6f, 2f)
    lineTo(18f, 2f)
    lineTo(18f, 22f)
    // The bottom edge rises to (12, 17), cutting the notch between the two lower corners.
    lineTo(12f, 17f)
    lineTo(6f, 22f)
    close()
}

private fun PathBuilder.crown() {
    // Three peaks at (3, 7), (12, 4) and (21, 7), with valleys at (8, 12) and (16, 12), rise above
    // a flat base at y 19.
    moveTo(3f, 19f)
    lineTo(3f, 7f)
    lineTo(8f, 12f)
    lineTo(12f, 4f)
    lineTo(16f, 12f)
    lineTo(21f, 7f)
    lineTo(21f, 19f)
    close()
}
