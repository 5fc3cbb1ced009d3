package com.elrelia.component.xmp.layers;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.curves.ControlPoint;

/**
 * Questa interfaccia rappresenta una lista di metodi molto generici e comuni a
 * tutti i layer.
 */
public interface XMPGenericAdjustments { 
	/**
	 * Dice se uno o più valori sono cambiati rispetto ad un layer vuoto.
	 * 
	 * @return true se questo layer è usato, altrimenti false
	 */
	public abstract boolean hasChanges();

	/**
	 * 
	 * @return valore dell'esposizione dell'layer
	 */
	public abstract float getExposure();

	/**
	 * 
	 * @return valore delle luci del livello
	 */
	public abstract int getLights();

	/**
	 * In XMPLocalAdjustment the int getters truncate the stored value and read a missing one as 0.
	 */
	public abstract int getShadows();

	public abstract int getVibrance();

	public abstract int getContrast();

	public abstract int getSharpness();

	public abstract int getColorize();

	public abstract int getColorizeHue();

	/**
	 * Il valore che determina di quanto saturare il colore.
	 */
	public abstract int getSaturation();

	public abstract int getClarity();

	/**
	 * @return booleano che disegna il layer invertito
	 */
	public abstract boolean isInverted();

	/**
	 * 
	 * @return le curve RGB già interpolate, pronte per il render
	 */
	public abstract float[][] getRGBCurves(boolean isRawFile);

	/**
	 * @param progress
	 *            esposizione
	 */
	public abstract void setExposure(float progress);

	/**
	 * In XMPLocalAdjustment each setter writes one tag and records it as the last change. Positive
	 * values are stored with a leading plus.
	 */
	public abstract void setVibrance(int progress);

	public abstract void setContrast(int progress);

	public abstract void setLights(int progress);

	public abstract void setShadows(int progress);

	public abstract void setSharpness(int progress);

	public abstract void setColorize(int progress);

	public abstract void setColorizeHue(int progress);

	public abstract void setSaturation(int progress);

	public abstract void setClarity(int progress);

	/**
	 * 
	 * @param i
	 *            true o false
	 */
	public abstract void setInverted(boolean i);

	/**
	 * fa il parsing dei punti trovati nell'xmp per le curve.
	 */
	public abstract ControlPoint[][] getCurvePoints();

	/**
	 * 
	 * @return true se le curve sono presenti
	 */
	public abstract boolean hasCurves();

	/**
	 * setta i controlPoints di ogni canale
	 * 
	 * @param controlPoints
	 */
	public abstract void setCurvePoints(ControlPoint[][] controlPoints);
	
	/**
	 * May return null, as XMPThresholdAdjustment does.
	 */
	public LivePreview getLivePreview(ExtendedImageView iv);

}
