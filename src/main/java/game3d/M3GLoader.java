/*
 * Reads a compact binary mesh format from a resource into M3G objects. The stream holds a signed
 * byte count and a string, followed by chunks tagged with 16-bit codes for positions, texture
 * coordinates, indexed triangles and a skipped block; each of the four known codes raises state,
 * and once four have been seen the next loop pass reads a name string and builds the finished
 * mesh. Indexed triangles are expanded into three unshared vertices per face, so each face is
 * drawn as its own three-vertex strip. loadMeshes turns each group into a separate Mesh, while
 * loadMorphingMesh keeps each group's VertexBuffer as one frame of a single MorphingMesh.
 */
package game3d;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class M3GLoader
{
	public M3GLoader()
	{
	}
	
	/**
	 * Reads a file of meshes from the resource at path, resolved through the class of owner. On any
	 * exception it prints the last chunk code and returns the array filled so far, with null in
	 * every slot not yet built.
	 */
	static Mesh[] loadMeshes(String path, Object owner)
	{
		Mesh[] ret = null;
		InputStream inputstream = null;
		DataInputStream datainputstream = null;
		short[] vertices=null;
		short[] texc=null;
		
		short[] tempVertices=null;
		short[] tempTexc=null;
		
		
		int[] vertexStrip=null;
		
		// Number of known chunks read for the current mesh, 0 to 4.
		int state=0;
		// Last chunk code, kept outside the try so the error message can report it; it is 0 if the
		// failure comes before the first chunk.
		short code=0;
		
		try {
			inputstream = owner.getClass().getResourceAsStream(path);
			datainputstream = new DataInputStream(inputstream);
			
			int tm=0;
			
			// readByte is signed, so a count above 127 gives a negative array size and the load
			// falls into the catch.
			int numMeshes=datainputstream.readByte(); // HEADER how many meshes this file contains
			ret = new Mesh[numMeshes];
			
			// This string stands where a name string precedes every later mesh.
			datainputstream.readUTF(); // HEADER
			
			// One PolygonMode and one CompositingMode are shared by every Appearance this call
			// creates.
			PolygonMode polymode = new PolygonMode();
			CompositingMode compMode = new CompositingMode();
			polymode.setCulling(PolygonMode.CULL_BACK);
			polymode.setTwoSidedLightingEnable(true);
			polymode.setPerspectiveCorrectionEnable(true);
			
			while(datainputstream.available() != 0){
				// after four chunks the previous mesh is complete
				if (state == 4){
					state = 0;
					datainputstream.readUTF(); // name of the next mesh
					// Components are 2 bytes each, matching the short arrays; vertices.length/3 is
					// the vertex count, three per face.
					VertexArray varray = new VertexArray(vertices.length/3,3,2);
					varray.set(0,vertices.length/3,vertices);
	
					VertexArray txarray=new VertexArray(texc.length/2,2,2);
					txarray.set(0,texc.length/2,texc);
								
	
					VertexBuffer fp = new VertexBuffer();
					fp.setPositions(varray,1.0F,null);
					// Scale 0.01 maps the clamped texture bytes 0 to 127 onto 0 to 1.27; a stored
					// 50 becomes 0.5.
					fp.setTexCoords(0,txarray,0.01F,null);
					// Implicit indices starting at 0 with every strip length 3, so face z draws
					// vertices 3z to 3z+2.
					TriangleStripArray tsarray = new TriangleStripArray(0,vertexStrip);
					Appearance appearance = new Appearance();
					
					appearance.setPolygonMode(polymode);
					appearance.setCompositingMode(compMode);
					ret[tm] = new Mesh(fp,tsarray,appearance);
					tm++;
					// Returns to the loop test; the next chunk code is read on the following pass.
					continue;
				}
				// Unknown codes consume only these two bytes and do not count towards state.
				code=(short)(datainputstream.readUnsignedShort());
				switch(code){
					case 0x4110: // VERTICES of the mesh, format 3XInt
						state++;
						int numVertices=datainputstream.readInt();
						tempVertices=new short[numVertices*3];
						
						for (int i=0;i<numVertices;i++){
							// The cast keeps the low 16 bits: 40000 becomes -25536, so coordinates
							// must lie within -32768 to 32767.
							tempVertices[i*3]=(short)datainputstream.readInt();
							tempVertices[i*3+1]=(short)datainputstream.readInt();
							tempVertices[i*3+2]=(short)datainputstream.readInt();
							
						}
					break;
					case 0x4120: // INDICES
						state++;
						// This chunk needs the mesh's positions and texture coordinates already
						// read, since faces index into tempVertices and tempTexc; without them the
						// first mesh fails, and later meshes would take the previous mesh's data.
						int numFaces=datainputstream.readInt();
						
						vertices = new short[3*3*numFaces];
						
						texc = new short[3*2*numFaces];
						vertexStrip = new int[numFaces];
						for(int z=0;z<numFaces;z++){
							short ind1=datainputstream.readShort();
							short ind2=datainputstream.readShort();
							short ind3=datainputstream.readShort();
							// A short and three bytes per face are skipped, 11 bytes per face in
							// all.
							datainputstream.readShort();
							datainputstream.readByte();
							datainputstream.readByte();
							datainputstream.readByte();
							for (int v=0;v<3;v++){
								// Face z fills vertices z*9 to z*9+8 and texc z*6 to z*6+5; with
								// ind1 5 on face 2, vertices 18 to 20 take tempVertices 15 to 17.
								vertices[z*9+v]=tempVertices[ind1*3+v];
								vertices[z*9+3+v]=tempVertices[ind2*3+v];
								vertices[z*9+6+v]=tempVertices[ind3*3+v];
							}
							texc[z*6]=tempTexc[ind1*2];
							texc[z*6+1]=tempTexc[ind1*2+1];
							texc[z*6+2]=tempTexc[ind2*2];
							texc[z*6+3]=tempTexc[ind2*2+1];
							texc[z*6+4]=tempTexc[ind3*2];
							texc[z*6+5]=tempTexc[ind3*2+1];
							vertexStrip[z] = 3;
						}
					break;
					case 0x4140: //TEXCOORDS (u,v bytes)
						state++;
						int numUV=datainputstream.readInt();
						tempTexc=new short[numUV*2];
						for (int i=0;i<numUV;i++){
							tempTexc[i*2]=datainputstream.readByte();
							tempTexc[i*2]=tempTexc[i*2]<0?0:tempTexc[i*2]; // negative values are clamped to 0
							tempTexc[i*2+1]=datainputstream.readByte();
							tempTexc[i*2+1]=tempTexc[i*2+1]<0?0:tempTexc[i*2+1];
						}
					break;
					case 0x4160: // 13 ints that are skipped
						state++;
						datainputstream.readInt();
						for(int z=0;z<12;z++){
							datainputstream.readInt();
						}
					break;
					default:
					break;
				}
			}

			// The last mesh has no name string after it, so it is built once the stream is
			// exhausted.
			VertexArray varray = new VertexArray(vertices.length/3,3,2);
			varray.set(0,vertices.length/3,vertices);

			VertexArray txarray=new VertexArray(texc.length/2,2,2);
			txarray.set(0,texc.length/2,texc);
						

			VertexBuffer fp = new VertexBuffer();
			fp.setPositions(varray,1.0F,null);
			fp.setTexCoords(0,txarray,0.01F,null);
			TriangleStripArray tsarray = new TriangleStripArray(0,vertexStrip);
			Appearance appearance = new Appearance();
			
			appearance.setPolygonMode(polymode);
			appearance.setCompositingMode(compMode);
			// If numMeshes is smaller than the number of groups in the file, this store throws and
			// the exception is caught.
			ret[tm] = new Mesh(fp,tsarray,appearance);
			tm++;
			}catch (Exception exception) {
				// Failures are only logged, so the caller only sees a partially filled or null result.
				System.out.println("M3GLoader.load(String s,Mesh m,Object o) Error:"+code);
			}finally{
				try{
					// Closing a null stream throws, and that exception is swallowed here.
					inputstream.close();
				}catch(Exception ex){}
			}
			return ret;
	}
	
	/**
	 * Parses the same format as loadMeshes; each group's VertexBuffer becomes one frame, and the
	 * mesh's triangle strips come from the last group read.
	 */
	static MorphingMesh loadMorphingMesh(String path, Object owner)
	{
		MorphingMesh ret = null;
		InputStream inputstream = null;
		DataInputStream datainputstream = null;
		short[] vertices=null;
		short[] texc=null;
		
		short[] tempVertices=null;
		short[] tempTexc=null;
		
		
		int[] vertexStrip=null;
		
		int state=0;
		short code=0;
		
		try {
			inputstream = owner.getClass().getResourceAsStream(path);
			datainputstream = new DataInputStream(inputstream);
			
			int tm=0;
			
			int numMeshes=datainputstream.readByte(); // HEADER how many meshes this file contains
			// One VertexBuffer per frame; frame 0 becomes the base.
			VertexBuffer[] frames = new VertexBuffer[numMeshes];
			
			datainputstream.readUTF(); // HEADER
			
			PolygonMode polymode = new PolygonMode();
			CompositingMode compMode = new CompositingMode();
			polymode.setCulling(PolygonMode.CULL_BACK);
			polymode.setTwoSidedLightingEnable(true);
			polymode.setPerspectiveCorrectionEnable(true);
			// Unlike loadMeshes, shading is set to smooth here.
			polymode.setShading(PolygonMode.SHADE_SMOOTH);
			
			while(datainputstream.available() != 0){
				// after four chunks the previous frame is complete
				if (state == 4){
					state = 0;
					datainputstream.readUTF(); // name of the next mesh
					VertexArray varray = new VertexArray(vertices.length/3,3,2);
					varray.set(0,vertices.length/3,vertices);
	
					VertexArray txarray=new VertexArray(texc.length/2,2,2);
					txarray.set(0,texc.length/2,texc);
								
	
					VertexBuffer fp = new VertexBuffer();
					fp.setPositions(varray,1.0F,null);
					fp.setTexCoords(0,txarray,0.01F,null);
					TriangleStripArray tsarray = new TriangleStripArray(0,vertexStrip);
					
					// Only the buffer is kept; the strips given to the MorphingMesh come from the
					// last frame parsed.
					frames[tm] = fp;
					
					tm++;
					continue;
				}
				code=(short)(datainputstream.readUnsignedShort());
				switch(code){
					case 0x4110: // VERTICES of the mesh, format 3XInt
						state++;
						int numVertices=datainputstream.readInt();
						tempVertices=new short[numVertices*3];
						
						for (int i=0;i<numVertices;i++){
							tempVertices[i*3]=(short)datainputstream.readInt();
							tempVertices[i*3+1]=(short)datainputstream.readInt();
							tempVertices[i*3+2]=(short)datainputstream.readInt();
							
						}
					break;
					case 0x4120: // INDICES
						state++;
						int numFaces=datainputstream.readInt();
						
						vertices = new short[3*3*numFaces];
						
						texc = new short[3*2*numFaces];
						vertexStrip = new int[numFaces];
						for(int z=0;z<numFaces;z++){
							short ind1=datainputstream.readShort();
							short ind2=datainputstream.readShort();
							short ind3=datainputstream.readShort();
							datainputstream.readShort();
							datainputstream.readByte();
							datainputstream.readByte();
							datainputstream.readByte();
							for (int v=0;v<3;v++){
								vertices[z*9+v]=tempVertices[ind1*3+v];
								vertices[z*9+3+v]=tempVertices[ind2*3+v];
								vertices[z*9+6+v]=tempVertices[ind3*3+v];
							}
							texc[z*6]=tempTexc[ind1*2];
							texc[z*6+1]=tempTexc[ind1*2+1];
							texc[z*6+2]=tempTexc[ind2*2];
							texc[z*6+3]=tempTexc[ind2*2+1];
							texc[z*6+4]=tempTexc[ind3*2];
							texc[z*6+5]=tempTexc[ind3*2+1];
							vertexStrip[z] = 3;
						}
					break;
					case 0x4140: //TEXCOORDS (u,v bytes)
						state++;
						int numUV=datainputstream.readInt();
						tempTexc=new short[numUV*2];
						for (int i=0;i<numUV;i++){
							tempTexc[i*2]=datainputstream.readByte();
							tempTexc[i*2]=tempTexc[i*2]<0?0:tempTexc[i*2]; // negative values are clamped to 0
							tempTexc[i*2+1]=datainputstream.readByte();
							tempTexc[i*2+1]=tempTexc[i*2+1]<0?0:tempTexc[i*2+1];
						}
					break;
					case 0x4160: // 13 ints that are skipped
						state++;
						datainputstream.readInt();
						for(int z=0;z<12;z++){
							datainputstream.readInt();
						}
					break;
					default:
					break;
				}
			}

			VertexArray varray = new VertexArray(vertices.length/3,3,2);
			varray.set(0,vertices.length/3,vertices);

			VertexArray txarray=new VertexArray(texc.length/2,2,2);
			txarray.set(0,texc.length/2,texc);
						

			VertexBuffer fp = new VertexBuffer();
			fp.setPositions(varray,1.0F,null);
			fp.setTexCoords(0,txarray,0.01F,null);
			TriangleStripArray tsarray = new TriangleStripArray(0,vertexStrip);
			
			frames[tm] = fp;
			
			// the first frame is the base, the others are the morph targets
			// With a single frame the target array is empty. numMeshes must equal the real frame
			// count, or a slot left null becomes a target.
			VertexBuffer[] targets = new VertexBuffer[frames.length-1];
			for (int c=0;c<frames.length-1;c++){
				targets[c] = frames[c+1];
			}
			
			Appearance appearance = new Appearance();
			appearance.setPolygonMode(polymode);
			// M3G requires each target to have the same vertex count as the base, so every frame
			// must have the same number of faces.
			ret = new MorphingMesh(frames[0],targets,tsarray,appearance);
			
			}catch (Exception exception) {
				// On failure ret stays null, since the mesh is built only after every frame has
				// been read.
				System.out.println("M3GLoader.load(String s,Mesh m,Object o) Error:"+code);
			}finally{
				try{
					inputstream.close();
				}catch(Exception ex){}
			}
			return ret;
	}
}
