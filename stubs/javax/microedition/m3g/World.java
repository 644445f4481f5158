/* Stand-in for JSR-184's World (a 3D scene): empty, since nothing renders one. */
package javax.microedition.m3g;

public class World { }
