/*
 * Draws line data sets on the chart. c() strokes each set either as straight segments between
 * transformed points or as a cubic path built from per-point tangents, and can fill the area down
 * to a baseline. f() draws two nested circles per point, e() draws the value labels and b() draws
 * a line at each highlighted x index. a() builds the paints after the base setup, and setPaint can
 * swap the inner-circle paint. The drawing methods share the paint Z, so each step sets style,
 * color, width and alpha before it draws and resets what later steps read.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.a.n;
import com.github.mikephil.charting.a.o;

import java.util.ArrayList;

/**
 * Chart that draws lines, surfaces, circles, ...
 */
public class LineChart extends BarLineChartBase<n> {

  /**
   * Highlight line width, default 3, written and read only through the accessors below.
   */
  protected float a = 3f;
  /**
   * Fill paint for the inner disc of each point circle: white from a(), replaceable through
   * setPaint with code 10.
   */
  protected Paint b;

  public LineChart(Context context) {
    super(context);
  }
  
  public LineChart(Context context, AttributeSet attrs){
		super(context, attrs);
	}
  
  public LineChart(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
  
  @Override
  protected void a() {
    // super.a() runs first, so T is assigned after the base setup and the stroke paint built here
    // is the one used.
    super.a();
    
    b = new Paint(Paint.ANTI_ALIAS_FLAG);
    b.setStyle(Paint.Style.FILL);
    b.setColor(Color.WHITE);
    
    T = new Paint(Paint.ANTI_ALIAS_FLAG);
    T.setStyle(Paint.Style.STROKE);
    T.setStrokeWidth(3);
    T.setColor(Color.rgb(255, 187, 115));
  }

  @Override
  protected void a(boolean valuesOnly) {
	super.a(valuesOnly); 
	
	if(L.h() == 1)
		ah = 1.0f;
  }
  
  @Override
  protected void b() {
	  
	  for (int i = 0; i < at.length; i++) {
		  
			o set = L.a(at[i].a());
			T.setColor(set.f());
			
			int xIndex = at[i].b();
			// Indices beyond ah * ax are skipped; with ah 1 and ax 10, index 10 is drawn and index
			// 11 is not.
			if (xIndex > ah * ax) continue;
			
			float yVal = set.c(xIndex) * aw;
			// Three x/y pairs that a(float[]) transforms in place before drawing.
			float[] ensurePixelAxisRange = {xIndex, P, xIndex, O, 0f, ah };
			
			a(ensurePixelAxisRange);
			
			// drawLines reads four values per line, so the first two pairs, both at xIndex, make
			// the one drawn line and the trailing pair is transformed but not drawn.
			N.drawLines(ensurePixelAxisRange, T);
	  }
}
  
  @Override
  protected void c() {
	  
	  ArrayList<o> dataSets = ((n)K).k();
	  
	  for (int i = 0; i < K.c(); i++) {
		  
		  o dataSet = dataSets.get(i);
		  ArrayList<m> entries = dataSet.i();
		  
		  // Width and path effect are set per data set on the shared paint before either branch
		  // draws.
		  Z.setStrokeWidth(dataSet.u());
		  Z.setPathEffect(dataSet.d());
		  
		  // if drawing cubic lines is enabled
		  if (dataSet.q()) {
			  
			  Z.setColor(dataSet.f(i));
			  
			  float phaseX = dataSet.b();
		
			  Path mPath = new Path();
			  ArrayList<b_2> valueToPixelMatrix = new ArrayList<b_2>();

			  // create a new array of points with the calculated y-axis values
			  for (m e : entries) {
					b_2 pix = new b_2(e.f(), e.a());
					valueToPixelMatrix.add(pix);
			  }
			  
			  // With fewer than two points no segment is added, but the empty path is still
			  // closed, transformed and drawn below.
			  if (valueToPixelMatrix.size() > 1) {
					// Tangents: the ends use a one-sided difference and inner points use next
					// minus prev, each scaled by phaseX; for (0,10),(1,20),(2,15) with 0.2 the
					// middle gets c = 0.4 and d = 1.0.
					for (int j = 0; j < valueToPixelMatrix.size() * ax; j++) {

						b_2 current = valueToPixelMatrix.get(j);

						if (j == 0) {

							b_2 next = valueToPixelMatrix.get(j + 1);
							current.c = (next.a - current.a) * phaseX;
							current.d = (next.b - current.b) * phaseX;
						} else if (j == valueToPixelMatrix.size() - 1) {

							b_2 prev = valueToPixelMatrix.get(j - 1);
							current.c = (current.a - prev.a) * phaseX;
							current.d = (current.b - prev.b) * phaseX;
						} else {

							b_2 next = valueToPixelMatrix.get(j + 1);
							b_2 prev = valueToPixelMatrix.get(j - 1);
							current.c = (next.a - prev.a) * phaseX;
							current.d = (next.b - prev.b) * phaseX;
						}
					}

					for (int j = 0; j < valueToPixelMatrix.size() * ax; j++) {

						b_2 current = valueToPixelMatrix.get(j);
						if (j == 0) {
							  mPath.moveTo(current.a, current.b * aw);
						} else {
							  b_2 prev = valueToPixelMatrix.get(j - 1);
							  // The control points sit one tangent after prev and one tangent
							  // before current; only the y parts are multiplied by aw.
							  mPath.cubicTo(prev.a + prev.c, (prev.b + prev.d) * aw,
											current.a - current.c, (current.b - current.d) * aw,
											current.a, current.b * aw);
						}
					}
			  }
			  
			 // if filled is enabled, close the path
			 if (dataSet.v()) {
				 
				    float fillMin = 0f;

					// The baseline is O when dataSet.k() is zero or more, otherwise 0.
					if (dataSet.k() >= 0f)
						 fillMin = O;

					mPath.lineTo((entries.size() - 1) * ax, fillMin);
					mPath.lineTo(0, fillMin);
						
					mPath.close();
					
					Z.setStyle(Paint.Style.FILL);
			 }
			 else {
					Z.setStyle(Paint.Style.STROKE);
			 }
			  
			 // The path is built in value units and is transformed only here, right before
			 // drawing.
			 a(mPath);
			 
			 N.drawPath(mPath, Z);
		  } 
		  else {
			  Z.setStyle(Paint.Style.STROKE);
			  float[] valueToPixelMatrix = a(entries);
			  
			  // Steps over x/y pairs and stops one pair early, because each segment also reads the
			  // next pair; 4 entries give 8 floats and 3 segments.
			  for (int j = 0; j < (valueToPixelMatrix.length - 2) * ax; j += 2) {
				  
					Z.setColor(dataSet.f(j / 2));
					
					// A point flagged by b() ends this data set; the skip below never applies to
					// the first pair.
					if (b(valueToPixelMatrix[j])) break;
					
					if(j != 0 && c(valueToPixelMatrix[j-1])
						 && d(valueToPixelMatrix[j+1])
						 && e(valueToPixelMatrix[j+1]))
					continue;
					
					N.drawLine(valueToPixelMatrix[j], valueToPixelMatrix[j + 1], valueToPixelMatrix[j + 2], valueToPixelMatrix[j+3], Z);
			  }
			  
			  // The path effect is cleared so that the fill below, and later users of Z, draw
			  // without it.
			  Z.setPathEffect(null);
			  
			  // if drawing filled is enabled
			  if (dataSet.v() && entries.size() > 0) {

					Z.setStyle(Paint.Style.FILL);
					Z.setColor(dataSet.s());
					Z.setAlpha(dataSet.t());

					float fillMin = 0f;
					if (dataSet.k() >= 0f)
						 fillMin = O;

					Path filledPath = a(entries, fillMin);
					a(filledPath);
					N.drawPath(filledPath, Z);
					// Full alpha is restored because the fill alpha would otherwise stay on the
					// shared paint.
					Z.setAlpha(255);
			  }
		  }
	  }
	  
  }
  
  /**
   * Needs at least one entry, because index 0 is read directly; c() calls it only when entries is
   * non-empty.
   */
  private Path a(ArrayList<? extends m> entries, float fillMin) {

		Path filled = new Path();
		filled.moveTo(entries.get(0).f(), entries.get(0).a() * aw);

		// add a line to every visible entry
		for (int x = 1; x < entries.size() * ax; x++) {

			m e = entries.get(x);
			filled.lineTo(e.f(), e.a() * aw);
		}

		// close up
		filled.lineTo(entries.get((int)((entries.size() - 1) * ax)).f(), fillMin);
		filled.lineTo(entries.get(0).f(), fillMin);
		filled.close();
		
		return filled;
  }
  
  @Override
  protected void e() {
		
		// if values are drawn
	   if (am && K.h() < c_4 * d) {

			ArrayList<o> dataSets = ((n) K).k();

			for (int i = 0; i < K.c(); i++) {

				 o dataSet = dataSets.get(i);

				 // Offset above the point: c() of 4 gives 7, and sets where e() is false use half
				 // of that, 3 with int division.
				 int valOffset = (int)(dataSet.c() * 1.75f);

				 if (!dataSet.e()) valOffset = valOffset / 2;

				 ArrayList<m> entries = dataSet.i();
				 float[] valueToPixelMatrix = a(entries);

				 for (int j = 0; j < valueToPixelMatrix.length * ax; j += 2) {
					  if (b(valueToPixelMatrix[j])) break;
					  if (c(valueToPixelMatrix[j]) || d(valueToPixelMatrix[j + 1]) || e(valueToPixelMatrix[j + 1]))
							continue;
					  
					  float val = entries.get(j / 2).a();

					  // With af set, E is appended after the formatted value.
					  if (af) {
							N.drawText(F.format(val) + E,
										valueToPixelMatrix[j],
										valueToPixelMatrix[j + 1] - valOffset, W);
					  }
					  else N.drawText(F.format(val), valueToPixelMatrix[j],
								valueToPixelMatrix[j + 1] - valOffset, W);
				 }
			}
		}
  }
  
  @Override
  protected void f() {

	  Z.setStyle(Paint.Style.FILL);

	  ArrayList<o> dataSets = ((n) K).k();

	  for (int i = 0; i < K.c(); i++) {
			
			o dataSet = dataSets.get(i);
			// Only sets where e() is true get circles.
			if (dataSet.e()) {

				 ArrayList<m> entries = dataSet.i();

				 float[] valueToPixelMatrix = a(entries);

				 for (int j = 0; j < valueToPixelMatrix.length * ax; j += 2) {
					  Z.setColor(dataSet.a(j / 2));
					  if (b(valueToPixelMatrix[j])) break;
					  if (c(valueToPixelMatrix[j]) || d(valueToPixelMatrix[j + 1]) || e(valueToPixelMatrix[j + 1]))
							continue;

					  // Outer circle of radius c() in the point's own color from a(j / 2), then an
					  // inner one of half that radius in b, giving a ring.
					  N.drawCircle(valueToPixelMatrix[j], valueToPixelMatrix[j + 1], dataSet.c(), Z);
					  N.drawCircle(valueToPixelMatrix[j], valueToPixelMatrix[j + 1], dataSet.c() / 2, b);
				 }
			}
	  }
  }

  /**
   * Sets the width the highlighting lines should have.
   *
   * @param width
   */
  public void setHighlightLineWidth(float width) {
    a = width;
  }

  /**
   * Returns the width in which the highlighting lines are drawn.
   */
  public float getHighlightLineWidth() {
    return a;
  }

  /**
   * A point of a cubic line: position (a, b) and the tangent (c, d) that c() works out.
   */
  protected class b_2 {
    float a;
    float b;
    float c;
    float d;

    b_2(float x, float y) {
      a = x;
      b = y;
    }
  }

  /**
   * Only code 10 is handled here; it replaces the inner-circle paint, and every other code is left
   * to super.setPaint.
   */
  @Override
  public void setPaint(Paint p, int which) {
    super.setPaint(p, which);
    switch (which) {
      case 10:
        b = p;
        break;
    }
  }
}
