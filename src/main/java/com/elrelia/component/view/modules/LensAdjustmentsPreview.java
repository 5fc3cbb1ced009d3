/*
 * Overlays a grid on the displayed bitmap while lens adjustments are edited, dividing it into
 * NUMBER_TILES columns and NUMBER_TILES rows. Each redraw reads scale and translation from the
 * view's image matrix, so the lines follow zoom and pan. Rotation and skew entries of the matrix
 * are not read.
 */
package com.elrelia.component.view.modules;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.xmp.layers.XMPLensAdjustments;

public class LensAdjustmentsPreview extends LivePreview{
    public static int NUMBER_TILES=10;
    public static int THICKNESS=1;
    
    
    public LensAdjustmentsPreview(final ExtendedImageView iv,final XMPLensAdjustments lens){
        setView(iv);
        iv.setOnDrawListener(
            new OnDrawListener(){
                public void drawAfter(android.graphics.Canvas c){
                    Paint p=new Paint();
                    p.setColor(Color.BLACK);
                    // THICKNESS is in density-independent units and is converted to pixels on each
                    // draw.
                    p.setStrokeWidth(ViewCalculation.convertDPI(iv.getContext(),THICKNESS));
                    
                    Matrix m=iv.getImageMatrix();
                    float[] values=new float[9];
                    m.getValues(values);
                    
                    // The bitmap's on-screen origin is the matrix translation, and its far edge is
                    // the pixel size times the scale.
                    float minX=values[Matrix.MTRANS_X];
                    float minY=values[Matrix.MTRANS_Y];
                    float maxX=values[Matrix.MTRANS_X]+iv.getBitmap().getWidth()*values[Matrix.MSCALE_X];
                    float maxY=values[Matrix.MTRANS_Y]+iv.getBitmap().getHeight()*values[Matrix.MSCALE_Y];
                    
                    // Starting at 1 and stopping before NUMBER_TILES draws only the inner lines, 9
                    // for 10 tiles; the outer edges stay undrawn.
                    for(int x=1;x<NUMBER_TILES;++x){
                        // With 10 tiles and a 1000-pixel-wide bitmap, x=3 gives 300 pixels; a
                        // scale of 0.5 and a translation of 20 then put the line at 170 in view
                        // coordinates.
                        float xp=(float)x/(float)NUMBER_TILES * iv.getBitmap().getWidth();
                        xp*=values[Matrix.MSCALE_X];
                        xp+=values[Matrix.MTRANS_X];
                        
                        c.drawLine(xp, minY, xp, maxY, p);
                    }
                    
                    for(int y=1;y<NUMBER_TILES;++y){
                        float yp=(float)y/(float)NUMBER_TILES * iv.getBitmap().getHeight();
                        yp*=values[Matrix.MSCALE_Y];
                        yp+=values[Matrix.MTRANS_Y];
                        
                        c.drawLine(minX, yp, maxX, yp, p);
                    }
                    
                    
                }
            });
        iv.invalidate();
    }
}
