// Stand-in for Minecraft's Transformation: translation, rotations and scale of a display entity.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        // A null part is stored as null here, where Minecraft's Transformation puts the identity
        // value in its place.
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    public Vector3f getScale() {
        return scale;
    }
}
