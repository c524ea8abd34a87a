/*
 * Writes small mesh files into the class-path root, loads them through M3GLoader and checks the
 * results by dropping a pick ray onto them. meshFile writes a count byte and a name, then for each
 * mesh a series of chunks tagged 0x4110, 0x4140, 0x4120 and 0x4160, with every mesh after the
 * first preceded by its own name. The tests cover building every mesh, a morphing mesh whose base
 * is the first mesh, count bytes above and below the number of meshes, and files that are missing
 * or not mesh files.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.RayIntersection;

import org.junit.jupiter.api.Test;

class M3GLoaderTest {
	/** Writes a mesh file with the given count byte and that many 40-unit cubes to the class path. */
	static String meshFile(String name, int count, int meshes) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count byte is written separately from the meshes, so a test can make it disagree
		// with how many meshes follow.
		out.writeByte(count);
		out.writeUTF(name);
		for (int m = 0; m < meshes; m++) {
			if (m > 0)
				out.writeUTF("part" + m);
			out.writeShort(0x4110);
			out.writeInt(8);
			// Bits 4, 2 and 1 of v choose -20 or 20 for x, y and z, so the eight vertices are the
			// corners of a 40-unit cube centred on the origin; v = 3, for example, gives (-20, 20,
			// 20).
			for (int v = 0; v < 8; v++) {
				out.writeInt((v & 4) == 0 ? -20 : 20);
				out.writeInt((v & 2) == 0 ? -20 : 20);
				out.writeInt((v & 1) == 0 ? -20 : 20);
			}
			out.writeShort(0x4140);
			out.writeInt(8);
			out.write(new byte[16]);
			out.writeShort(0x4120);
			// Both faces use only vertices with bit 2 set, that is y = 20, so together they cover
			// the cube's top square.
			int[][] faces = {{2, 3, 7}, {2, 7, 6}};
			out.writeInt(faces.length);
			for (int[] f : faces) {
				out.writeShort(f[0]);
				out.writeShort(f[1]);
				out.writeShort(f[2]);
				out.write(new byte[5]);
			}
			out.writeShort(0x4160);
			out.write(new byte[52]);
		}
		// The file goes into the directory behind the class-path root, so the returned "/" + name
		// resolves as a resource.
		File file = new File(new File(M3GLoaderTest.class.getResource("/").toURI()), name);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(bytes.toByteArray());
		}
		return "/" + name;
	}

	/** The distance from 100 above the mesh straight down to it, or -1 for a miss. */
	static float dropOnto(Mesh mesh) {
		Group group = new Group();
		group.addChild(mesh);
		RayIntersection ri = new RayIntersection();
		// Scope -1 picks any node, and the ray from (5, 100, 5) points straight down, so it meets
		// the top face at y 20 after 80 units.
		return group.pick(-1, 5, 100, 5, 0, -1, 0, ri) ? ri.getDistance() : -1;
	}

	@Test
	void facesPickOutTheirVerticesAndEveryMeshIsBuilt() throws Exception {
		Mesh[] meshes = M3GLoader.loadMeshes(meshFile("two.m3g", 2, 2), this);
		assertEquals(2, meshes.length);
		assertEquals(80, dropOnto(meshes[0]), 0.001, "top face at y 20");
		assertEquals(80, dropOnto(meshes[1]), 0.001);
		MorphingMesh morph = M3GLoader.loadMorphingMesh("/two.m3g", this);
		assertEquals(80, dropOnto(morph), 0.001, "the first frame is the base");
		Mesh[] robots = M3GLoader.loadMeshes("/stage3/robot.m3g", this);
		for (Mesh robot : robots)
			assertNotNull(robot);
		assertEquals(5, robots.length);
	}

	@Test
	void theCountByteSizesTheResultAndFailuresLeaveItPartial() throws Exception {
		// A count of 3 with two meshes gives three slots with the last one null, and a count of 1
		// with two meshes reads only the first.
		Mesh[] missing = M3GLoader.loadMeshes(meshFile("short.m3g", 3, 2), this);
		assertEquals(3, missing.length);
		assertNotNull(missing[1]);
		assertNull(missing[2], "a slot with no mesh stays null");
		Mesh[] extra = M3GLoader.loadMeshes(meshFile("extra.m3g", 1, 2), this);
		assertEquals(1, extra.length);
		assertNotNull(extra[0]);
		assertNull(M3GLoader.loadMeshes("/enter.png", this), "a count byte above 127");
		assertNull(M3GLoader.loadMeshes("/none.m3g", this));
		assertNull(M3GLoader.loadMorphingMesh("/none.m3g", this));
	}
}
