/*
 * Holds a component name, a long time and a float weight in final fields, with field-by-field
 * equality, a matching hash and a bracketed text form. The string constructor parses a flattened
 * component name and then delegates to the main constructor.
 */
package com.stream.alquran;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeight
{
    public final ComponentName activity;

    public final long time;

    public final float weight;

    public ActivityWeight(ComponentName activity, long time, float weight)
    {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    public ActivityWeight(String activityFlattened, long time, float weight)
    {
        // ComponentName.unflattenFromString returns null for a string it cannot parse, so activity
        // may be null; equals and hashCode both handle that case.
        this(ComponentName.unflattenFromString(activityFlattened),
                time, weight);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ActivityWeight other = (ActivityWeight) obj;
        if (activity == null)
        {
            if (other.activity != null)
                return false;
        }
        else if (!activity.equals(other.activity))
            return false;
        if (time != other.time)
            return false;
        // Weights compare by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, matching
        // Float.equals and keeping equals consistent with hashCode.
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
            return false;
        return true;
    }

    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((activity == null) ? 0 : activity.hashCode());
        // Folds the high and low 32-bit halves of time into one int, the same mix Long.hashCode
        // uses.
        result = prime * result + (int) (time ^ (time >>> 32));
        result = prime * result + Float.floatToIntBits(weight);
        return result;
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("; activity:").append(activity);
        builder.append("; time:").append(time);
        // BigDecimal of the float prints its exact binary value, e.g. 0.1f shows as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(weight));
        builder.append("]");
        return builder.toString();
    }
}
