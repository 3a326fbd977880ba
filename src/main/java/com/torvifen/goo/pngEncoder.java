package com.torvifen.goo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
*   
*   The pngEncoder class take an argb int[] & encode it as a png stream
*   made of uncompressed deflate blocks.
*
*   The pngEncoder class is used by calling it with a pngEncoder(int[],int,int);
*   the instance of the pngEncoder can then be used as a pngEncoder other
*   times, or the img can be changed by using the it's setImg(int[],int,int) 
*
**/
public class pngEncoder {
    /**
     * Stored deflate blocks carry a 16-bit length, so a block holds at most 65535 bytes. A
     * 70000-byte input becomes blocks of 32000, 32000 and 6000.
     */
    private static final int BLOCK_SIZE = 32000;
    private int crcTable[] = null;
    private int width = 0;
    private int height = 0;
    private int[] img;

    /**
     * Running Adler-32 sums across all toZLIB calls of one stream, reset when first is true.
     * Because they are instance state, one instance must not encode two images at once.
     */
    int s1 = 1;
    int s2 = 0;

    /**
    *   Make a png lib, set the img to be encoded & the image's width
    *   & height by calling setImg(int[],int,int)
    *
    *   @see #setImg(int[],int,int)
    **/
    public pngEncoder() {}
    
    /**
    *   Make a png lib, also set the img to be encoded & the image's width
    *   & height 
    *
    *   @see #pngEncoder()
    **/    
    public pngEncoder(int[] img,int width,int height) {
        this.width = width;
        this.height = height;
        this.img = img;
    }

    /**
    *   Set's the img of the png io
    **/    
    public void setImg(int[] img,int width,int height) {
        this.width = width;
        this.height = height;    
        this.img = img;
    }

    /**
    *   Writes a png to the OutputStream os.
    **/    
    public void encode(OutputStream os) throws IOException {
        System.out.println("encode");
        // The PNG file signature must precede every chunk.
        byte[] png = new byte[8];
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        os.write(png);
        // Chunk order is fixed: IHDR, then the IDAT chunks, then IEND.
        writeHeaderChunk(os);
        writeDataChunk(os);
        writeTrailerChunk(os);
    }

    /**
    *   Writes a ihdr tag to an output stream representing this 
    *   pngEncoders IHDR chunk.
    *
    *   @exception IOException 
    **/    
    public void writeHeaderChunk(OutputStream os) throws IOException {
        // 13 bytes: width 4, height 4, then five single bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
        DataOutputStream chunk = new DataOutputStream(baos);
        chunk.writeInt(width);
        chunk.writeInt(height);
        // Bit depth 8 and color type 6 give 8-bit RGBA, matching the four bytes per pixel written
        // for each row. The three zeros select deflate compression, adaptive filtering and no
        // interlace.
        chunk.writeByte(8); 
        chunk.writeByte(6);
        chunk.writeByte(0); 
        chunk.writeByte(0); 
        chunk.writeByte(0); 
        writeChunk(os,"IHDR",baos.toByteArray());
    }
    
    /**
    *   Writes this pngEncoders idat chunk to an output stream
    *   for streaming.
    *
    *   @exception IOException 
    **/    
    public void writeDataChunk(OutputStream os) throws IOException {
        int length = width;
        // One filter byte plus four bytes per pixel, so width 100 gives 401 bytes. The buffer is
        // reused and fully rewritten for each row.
        byte[] raw = new byte[ (width*4) + 1];
        // The zlib stream spans many IDAT chunks. This first chunk holds only the two-byte header,
        // each row gets its own chunk, and the last chunk holds the final empty block and the
        // checksum.
        writeChunk(os,"IDAT",toZLIB(new byte[0],true,false));
        
        for(int i=0;i < height;i++) {	
            for(int j=0;j < width;j++) {
                // img is row-major and must hold at least width*height entries.
                int pixel = img[(i*width)+j];
                raw[(j*4)+1+0] = Color.getRed(pixel);
                raw[(j*4)+1+1] = Color.getGreen(pixel);
                raw[(j*4)+1+2] = Color.getBlue(pixel);
                raw[(j*4)+1+3] = Color.getAlpha(pixel);
            }
            
            // Filter type 0 stores the row bytes unchanged.
            raw[0] = 0;
            writeChunk(os,"IDAT",toZLIB(raw,false,false));
        }

        // The empty final block ends the deflate data, and toZLIB then appends the Adler-32 over
        // all rows.
        writeChunk(os,"IDAT",toZLIB(new byte[0],false,true));
    }
	
    /**
    *   Writes the iend tag to the end of an output stream 
    *   representing this pngEncoders IEND chunk.
    *
    *   @exception IOException 
    **/
    public void writeTrailerChunk(OutputStream os) throws IOException {	
        writeChunk(os,"IEND",new byte[0]);
    }

    /**
    *   Writes a chunk with an id, & a raw to a safe Stream "os".  This 
    *   class assumes that there is a id tag in every chunk.  Raw is used
    *   to determine the size.
    *
    *   @exception IOException 
    **/     
    public void writeChunk(OutputStream os,String id,byte[] raw) throws IOException {   
        // Only the first four characters are used, each cast to one byte, so id needs at least
        // four.
        byte[] bid = new byte[4];
		for (int i = 0; i < 4; i++)
			bid[i] = (byte) id.charAt(i);

        // The CRC covers the type and the data but not the length. It starts at all ones and is
        // complemented when written.
        int CRC = 0xFFFFFFFF;
        CRC = updateCRC(CRC,bid);
        CRC = updateCRC(CRC,raw);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(raw.length+12);
        DataOutputStream chunk = new DataOutputStream(baos);
        chunk.writeInt(raw.length);
        chunk.write(bid);
        chunk.write(raw);
        chunk.writeInt(~CRC);
        os.write(baos.toByteArray());
    }
    
    /**
    *   Creates a crc table to initilized updateCRC
    *
    **/     
    private void createCRCTable() {
        // This is the reflected CRC-32 table, built once per instance on first use.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ( (crc & 1) > 0) { crc = 0xEDB88320 ^ (crc >>> 1); }
                else { crc = crc >>> 1; }
            }
            
            crcTable[i] = crc;
        }
    }
    
    /**
    *   CRC32 for png chunks
    *
    **/     
    private int updateCRC(int crc, byte[] raw) {
        if(crcTable == null) {createCRCTable(); }
        
        for(int i=0;i < raw.length;i++) {
            crc = crcTable[(raw[i] ^ crc) & 0xFF] ^ (crc >>> 8);
        }

        return crc;
    }

    /**
    *   Wraps raw into a part of a zlib stream of uncompressed blocks
    * 
    *   @param raw		A raw array to be encoded
    *   @param first	writes the zlib header before the data
    *   @param last		marks the last block & writes the adler32 after it
    *   @return			The byte[] for the array
    *   @exception IOException 
    **/     
    public byte[] toZLIB(byte[] raw, boolean first, boolean last) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(raw.length + 6 + (raw.length / BLOCK_SIZE) * 5);
        DataOutputStream dao = new DataOutputStream(baos);
        
        if(first) {	
            // a new zlib stream starts a new adler32
            s1 = 1;
            s2 = 0;
            byte compressionMethod = 8;
            dao.writeByte(compressionMethod);
            // This byte makes the 16-bit header a multiple of 31: (8 << 8) % 31 = 2, giving 29,
            // and 0x081D = 2077 = 31 * 67.
            dao.writeByte((31 - (compressionMethod << 8) % 31) % 31);
        }
                    
        int i = 0;
        
        // Strictly greater leaves 1 to 32000 bytes, or 0 for empty input, for the closing block
        // below.
        while(raw.length - i > BLOCK_SIZE) {
            writeUncompressedDeflateBlock(dao,false,raw,i,(char)BLOCK_SIZE);
            i += BLOCK_SIZE;
        }

        int ADLER = updateADLER32(raw);
        // A last call writes a final block even with zero bytes, then the big-endian Adler-32.
        if(last) {
            writeUncompressedDeflateBlock(dao,true,raw,i,(char)(raw.length-i));
            dao.writeInt(ADLER);
        }
        else if (raw.length > i) {
            writeUncompressedDeflateBlock(dao,false,raw,i,(char)(raw.length-i));	
        }

        return baos.toByteArray();
    }
    
    /**
    *   Stores an uncompressed deflate block 
    **/
    private void writeUncompressedDeflateBlock(DataOutputStream dao,boolean last,byte[] raw,int off,char len) throws IOException {
        // Stored blocks start on a byte boundary, so the final bit, type 0 and the padding fill
        // this one byte.
        dao.writeByte( (byte)( (last) ? 1:0 ) ); //Mark the last block as the last one
        // LEN and then its complement NLEN, each little-endian. A len of 6000 (0x1770) is written
        // as 70 17 8F E8.
        dao.writeByte( (byte)(len & 0xFF) ); 
        dao.writeByte( (byte)((len & 0xFF00) >> 8) ); 
        dao.writeByte( (byte)( (~len) & 0xFF) );
        dao.writeByte( (byte)( ( (~len) & 0xFF00) >> 8) );
        dao.write(raw,off,(int)len);	
    }
    
    /**
    *   using instance vars s1 & s2 to hold the image adler32 
    *   @return The updated adler32
    **/
    private int updateADLER32(byte[] raw) {
        int r;
        for(int i=0;i < raw.length;i++) {
            // Maps a signed byte to 0..255, so -1 becomes 255.
            r = raw[i] >= 0 ? (int)raw[i] : raw[i]+256;
            
            // Reducing on every byte keeps both sums below 65521, so neither can overflow.
            s1 = (s1+r) % 65521;
            s2 = (s2+s1) % 65521;
        }
        
        return (s2 << 16) + s1;
    }
}
