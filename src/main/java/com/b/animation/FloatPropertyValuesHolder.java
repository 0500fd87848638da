/*
 * Holds one float-valued animated property. setAnimatedValue asks the float keyframes for the
 * value at a fraction and stores it, and setValueOn then writes that stored value to a target.
 * Copies come from the superclass copy, after which the typed keyframes field is re-pointed at the
 * copy's keyframe set.
 */
package com.b.animation;

import android.util.Log;

import com.motion.property.FloatPropertySetter;

import java.lang.reflect.InvocationTargetException;

class FloatPropertyValuesHolder extends PropertyValuesHolder {

    private FloatPropertySetter floatSetter;

    /**
     * Typed view of the inherited keyframeSet; both must refer to the same object so that
     * evaluation uses the set the holder was built or copied with.
     */
    FloatKeyframes keyframes;

    /**
     * Last value computed by setAnimatedValue; setValueOn writes this field, so a new frame needs
     * setAnimatedValue first.
     */
    float value;


    @Override
    public PropertyValuesHolder copy() {
        return copyHolder();
    }

    @Override
    public Object clone(){
        return copyHolder();
    }

    public FloatPropertyValuesHolder(String propertyName, FloatKeyframes keyframes) {
        super(propertyName);
        valueType = float.class;
        this.keyframeSet = keyframes;
        // Cast of the field just assigned, so both references name one keyframes object.
        this.keyframes = (FloatKeyframes) keyframeSet;
    }



    @Override
    void setAnimatedValue(float fraction) {
        value = keyframes.getFloatValue(fraction);
    }

    @Override
    Object getValue() {
        return Float.valueOf(value);
    }



    public FloatPropertyValuesHolder copyHolder(){
        FloatPropertyValuesHolder holder = (FloatPropertyValuesHolder) super.copy();
        // Re-derived from the copy's own keyframeSet so the typed field matches whatever keyframe
        // set the copy holds.
        holder.keyframes = (FloatKeyframes) holder.keyframeSet;
        return holder;
    }



    @Override
    void setValueOn(Object target){
        // The routes are checked in a fixed order and only the first non-null one runs; with none
        // set, nothing is written.
        if (floatSetter != null) {
            floatSetter.set(target, value);
        } else if (null != property) {
            property.set(target, value);
        } else if (null != setter) {
            // We have a real method to call, so stick the new value into
            // the params array and invoke the method
            try {
                // args is inherited and reused on every call; the float is boxed into slot 0.
                args[0] = value;
                setter.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Reflection failures are logged and swallowed, so the target keeps its previous
                // value.
                Log.e("PropertyValuesHolder", e.toString());
            } catch (IllegalAccessException e) {
                Log.e("PropertyValuesHolder", e.toString());
            }
        }

    }


    @Override
    void setupSetter(Class targetClass) {
        // A reflected setter is only looked up when no property object was supplied.
        if (property == null) {
            super.setupSetter(targetClass);
        }
    }


}
