/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node {
    ArrayList<Node> children = new ArrayList<Node>();

    /**
     * Unlike JSR-184, a child with a parent is accepted.
     */
    public void addChild(Node child) {
        children.add(child);
        child.parent = this;
    }

    /** A null child, or a node that is not a child of this group, is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.remove(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Casts the ray o + t d, given in this group's coordinates, at every mesh below the group. On a
     * hit at t >= 0 it fills ri with the nearest one and returns true; otherwise ri is unchanged.
     */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        // scope is ignored here, unlike JSR-184.
        RayIntersection nearest = new RayIntersection();
        nearest.distance = Float.MAX_VALUE;
        pickChildren(new Transform(), new float[] {ox, oy, oz, dx, dy, dz}, nearest);
        if (nearest.intersected == null) {
            return false;
        }
        ri.distance = nearest.distance;
        ri.intersected = nearest.intersected;
        return true;
    }

    void pickChildren(Transform toPickGroup, float[] ray, RayIntersection nearest) {
        for (Node child : children) {
            Transform transform = new Transform(toPickGroup);
            transform.postMultiply(child.composite());
            if (child instanceof Group) {
                ((Group) child).pickChildren(transform, ray, nearest);
            } else if (child instanceof Mesh) {
                ((Mesh) child).pick(transform, ray, nearest);
            }
        }
    }
}
