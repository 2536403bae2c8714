/*
 * A custom view that draws a circular countdown. It draws a filled disc, a pale track ring and a
 * gradient arc whose sweep follows fraction. A central label sits above a subtitle. Callers set
 * fraction, label and subtitle directly; assigning them does not itself trigger a redraw.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

class TimerRing(context: Context) : View(context) {
    /**
     * The label "☾" is a sentinel that makes onDraw show the moon icon instead of text.
     */
    var fraction = 1f; var label = "☾"; var subtitle = "آرامش، به وقت شما"
    private val paint=Paint(Paint.ANTI_ALIAS_FLAG)
    init{importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_YES}
    override fun onDraw(canvas: Canvas) {
        // The radius fits the smaller half-dimension minus 12dp of padding. For example, a 300x200
        // px view at density 2 gives 100 - 24 = 76.
        val d=resources.displayMetrics.density; val pad=12f*d; val radius=minOf(width/2f,height/2f)-pad; val cx=width/2f; val cy=height/2f
        paint.shader=null;paint.style=Paint.Style.FILL;paint.color=if(Ui.dark)Ui.sky else 0xAAFEFBFF.toInt();canvas.drawCircle(cx,cy,radius-9*d,paint)
        paint.style=Paint.Style.STROKE;paint.strokeWidth=8*d;paint.color=0xFFE4D8F2.toInt();canvas.drawCircle(cx,cy,radius,paint)
        paint.strokeCap=Paint.Cap.ROUND;paint.shader=LinearGradient(cx-radius,cy-radius,cx+radius,cy+radius,intArrayOf(0xFFBD92D4.toInt(),Ui.accent,0xFF7B91C9.toInt()),null,Shader.TileMode.CLAMP)
        // The sweep starts at 12 o'clock (-90°) and runs clockwise. Fraction is clamped to 0..1,
        // so 0.25 draws a 90° arc.
        canvas.drawArc(RectF(cx-radius,cy-radius,cx+radius,cy+radius),-90f,360f*fraction.coerceIn(0f,1f),false,paint);paint.shader=null
        // Labels longer than two characters drop from 52dp to 29dp text.
        paint.style=Paint.Style.FILL;paint.color=Ui.ink;paint.textAlign=Paint.Align.CENTER;paint.typeface=Typeface.create("sans-serif-medium",Typeface.NORMAL);paint.typeface=FontBook.face(context);paint.textSize=if(label.length>2)29*d else 52*d
        // The icon box is 48dp square, shifted up so 80% of it sits above the centre line.
        if(label=="☾"){val icon=context.getDrawable(R.drawable.menu_moon)!!;val s=48*d;icon.setBounds((cx-s/2).toInt(),(cy-s*.8f).toInt(),(cx+s/2).toInt(),(cy+s*.2f).toInt());icon.draw(canvas)}
        else canvas.drawText(L.tr(context,label),cx,cy+5*d,paint)
        paint.textSize=12f*d;paint.color=Ui.muted;canvas.drawText(L.tr(context,subtitle),cx,cy+33*d,paint)
        // Refreshed on each draw so accessibility services read the current label and subtitle.
        contentDescription="$label، $subtitle"
    }
}
