/*
 * Holds one camera body's make, model, lens mount and crop factor as mutable fields; LensFunDB
 * builds one from a row of the cameras table, and a blank mount marks a fixed-lens body.
 */
package com.elrelia.lensfun;

public class Camera {
    private String make;
    private String model;
    private String mount;
    private float cropfactor;

    public Camera(final String make, final String model, final String mount, final float cropfactor) {
        this.make = make;
        this.model = model;
        this.mount = mount;
        this.cropfactor = cropfactor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public String getMake() {
        return make;
    }

    public void setMake(final String make) {
        this.make = make;
    }

    public float getCropfactor() {
        return cropfactor;
    }

    public void setCropfactor(final float cropfactor) {
        this.cropfactor = cropfactor;
    }

    public String getMount() {
        return mount;
    }

    public void setMount(final String mount) {
        this.mount = mount;
    }

    /**
     * True when the mount is empty or only whitespace; a null mount throws NullPointerException.
     */
    public boolean hasFixedLens() {
        return mount.trim().equals("");
    }

}
