/*
 * Stand-in for JSR-184's Graphics3D (a 3D renderer that no package on Maven Central serves).
 * It holds only the members MrGame calls, and they draw nothing: MrGame gets the instance at start
 * and never renders a scene.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) { }

    public void setViewport(int x, int y, int width, int height) { }

    public void render(World world) { }

    public void releaseTarget() { }
}
