// Stand-in for the host server's API (arc.math.Angles), written from the plugin's calls; see README.
package arc.math;

public class Angles{
    /** The x part of a vector of the given length at the given angle in degrees. */
    public static float trnsx(float angle, float length){
        // Exact trigonometry here, whereas Arc reads a sine table.
        return length * (float)Math.cos(Math.toRadians(angle));
    }

    public static float trnsy(float angle, float length){
        return length * (float)Math.sin(Math.toRadians(angle));
    }
}
