/*
 * Holds one int-valued animated property. setAnimatedValue asks the int keyframes for the value at
 * a fraction and stores it, and setValueOn writes that stored value to a target. Copies come from
 * the superclass copy, then re-point the typed keyframes field at the copy's keyframe set.
 */
package com.b.animation;

import android.util.Log;

import com.motion.property.IntPropertySetter;

import java.lang.reflect.InvocationTargetException;

class IntPropertyValuesHolder extends PropertyValuesHolder {

    private IntPropertySetter intSetter;

    /**
     * Typed view of the inherited keyframeSet; both must refer to the same keyframes object.
     */
    IntKeyframes keyframes;

    

    /**
     * Last value from setAnimatedValue; setValueOn writes this field, so the two must be called in
     * that order for a new frame.
     */
    int value;

    @Override
    public PropertyValuesHolder copy() {
        return copyHolder();
    }

    @Override
    public Object clone(){
        return copyHolder();
    }

    public IntPropertyValuesHolder(String propertyName, IntKeyframes keyframes) {
        super(propertyName);
        valueType = int.class;
        this.keyframeSet = keyframes;
        // Cast of the field just assigned, so both references name one object.
        this.keyframes = (IntKeyframes) keyframeSet;
    }

    @Override
    void setAnimatedValue(float fraction) {
        value = keyframes.getIntValue(fraction);
    }

    @Override
    Object getValue() {
        return Integer.valueOf(value);
    }

	public IntPropertyValuesHolder copyHolder() {
        IntPropertyValuesHolder holder = (IntPropertyValuesHolder) super.copy();
        // Re-derived from the copy's own keyframeSet so the typed field matches the keyframe set
        // the copy holds.
        holder.keyframes = (IntKeyframes) holder.keyframeSet;
        return holder;
	}

	@Override
	void setValueOn(Object target) {
        // Routes are tried in a fixed order and only the first non-null one runs; with none set,
        // nothing is written.
        if (intSetter != null) {
            intSetter.set(target, value);
        } else if (null != property) {
            property.set(target, value);
        } else if (null != setter) {
            // We have a real method to call, so stick the new value into
            // the params array and invoke the method
            try {
                // The int is boxed into slot 0 of the inherited, reused args array.
                args[0] = value;
                setter.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Reflection failures are logged and swallowed, leaving the target unchanged.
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
