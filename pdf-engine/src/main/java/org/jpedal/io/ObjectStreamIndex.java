/*
 * Decodes a bit-packed table from a hint stream into per-entry lengths, offsets, sizes and file
 * positions, and separately serves byte ranges of objects from a file. loadIndex must run before
 * getEntryOffset returns real offsets. The byte ranges come from addEntry and are read by
 * getObjectBytes through the channel given to setChannel, which must be set first because it is
 * used without a null check. After close, getObjectBytes returns null, although the channel itself
 * is left open.
 */
package org.jpedal.io;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.utils.LogWriter;

public class ObjectStreamIndex {

    //existing object ref
    private Map offsets = new HashMap();

    /**
     * Inclusive end position per reference; getObjectBytes needs a key in both maps.
     */
    private Map ends = new HashMap();

    /**
     * bitMasks[n] keeps the low 8-n bits, dropping bits already consumed, e.g. a start bit of 3
     * gives 0x1f.
     */
    private static final int[] bitMasks={0xff,0x7f,0x3f,0x1f,0x0f,0x07,0x03,0x01};

    /**
     * Shifts place the first byte read highest; at most four bytes are combined.
     */
    private static final int[] byteShifts={0,0x00000008,0x00000010,0x00000018};

    /**
     * Arrays are sized entries+1 and indexed from 1, so index 0 is left unused.
     */
    private int[] entryLengths,entryOffsets,entrySizes;

    private long[] entryFilePositions;
    
    private FileChannel channel;
    private boolean closed;

    public void setChannel(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * If the decoded stream is null or empty, the arrays stay null and getEntryOffset returns -1.
     */
    public void loadIndex(PdfDictionary hintStream, PdfDictionary linearization, int nextObjectOffset, long nextOffset) {
        byte[] objData=hintStream.getDecodedStream();

        int entriesInIndex = linearization.getInt(30);

        if(objData!=null && objData.length>0)
        	parseIndexTable(entriesInIndex, nextObjectOffset, nextOffset, objData);
    }

    private void parseIndexTable(int entriesInIndex, int nextObjectOffset, long nextOffset, byte[] objData) {

        final int headerLength=36;

        // Returning here also leaves the arrays null.
        if(entriesInIndex<1 || objData.length<headerLength)
            return;

        int ptr=0;

        int entryNum=0;

        // Big-endian 32-bit value, which goes negative if its top bit is set.
        int minLength=((objData[ptr] & 255)<<24)+((objData[ptr+1] & 255)<<16)+((objData[ptr+2] & 255)<<8)+
            (objData[ptr+3] & 255);
        ptr+=4;

        //skip unused value
        ptr+=4;

        // Field widths are 16-bit big-endian bit counts.
        int lengthBits=((objData[ptr] & 255)<<8)+(objData[ptr+1] & 255);
        ptr+=2;

        int minSize=((objData[ptr] & 255)<<24)+((objData[ptr+1] & 255)<<16)+((objData[ptr+2] & 255)<<8)+
            (objData[ptr+3] & 255);
        ptr+=4;

        int sizeBits=((objData[ptr] & 255)<<8)+(objData[ptr+1] & 255);
        ptr+=2;

        //skip remaining header fields
        ptr+=4;
        // Skipped fields total 20 bytes, so with the 16 bytes read above ptr ends at 36, matching
        // headerLength.
        ptr+=2;
        ptr+=4;
        ptr+=2;
        ptr+=2;
        ptr+=2;
        ptr+=2;
        ptr+=2;

        //table must hold all length and size entries
        long bitsNeeded=(((long)entriesInIndex*lengthBits+7)>>3<<3)+((long)entriesInIndex*sizeBits);
        if(bitsNeeded>(((long)(objData.length-ptr))<<3))
            return;

        entryLengths=new int[entriesInIndex+1];
        entryOffsets=new int[entriesInIndex+1];
        entryFilePositions=new long[entriesInIndex+1];
        entrySizes=new int[entriesInIndex+1];

        // With ptr at 36 the lengths start at bit 288.
        int startOfIndex=ptr<<3; // switched to bit position

        int totalLength=0;
        while(entryNum<entriesInIndex){

            entryLengths[entryNum+1]=minLength+readBits(startOfIndex, lengthBits, objData);

            totalLength+=entryLengths[entryNum+1];

            //update pointer for next entry
            startOfIndex+=lengthBits;

            entryNum++;

        }

        // Offset 1 is nextObjectOffset and offset 2 is 1; each later offset adds the previous
        // length, so a length[2] of 4 gives offset[3]=5.
        entryOffsets[1]=nextObjectOffset;
        if(entriesInIndex>1)
			entryOffsets[2]=1;
        for(int ii=3;ii<=entriesInIndex;ii++)
			entryOffsets[ii] = entryOffsets[ii - 1] + entryLengths[ii - 1];

        //round up to next byte boundary
        startOfIndex=(startOfIndex+7)>>3;
        startOfIndex<<=3;

        entryNum=0;

        while(entryNum<entriesInIndex){

            entrySizes[entryNum+1]=minSize+readBits(startOfIndex, sizeBits, objData);

            startOfIndex+=sizeBits;
            entryNum++;
        }
        
        //get file positions
        entryNum=0;
        while(entryNum<entriesInIndex){
        	
            if(entryNum==0){
                entryFilePositions[entryNum+1]=nextOffset;
            }else{
                // Each position is the previous position plus the previous size, e.g. 1000 with
                // size 250 gives 1250.
                entryFilePositions[entryNum+1]=entryFilePositions[entryNum]+entrySizes[entryNum];
            }
        	
            entryNum++;
        }

    }

    /**
     * Reads num_bits big-endian bits starting at bit startOfIndex. For example, start 290 (byte
     * 36, bit 2) with 5 bits uses one byte, masked with 0x3f and shifted right by left=1. Bytes
     * outside the array read as 0.
     */
    private static int readBits(int startOfIndex, int num_bits, byte[] objData) {

        int physicalByte,targetByte;

        int value=0;

        int startByte=startOfIndex>>3;
        int startBitInByte= startOfIndex & 7;

        //round up
        int bytes_remaining=(num_bits+startBitInByte+7) >> 3;

        int left=8* bytes_remaining-startBitInByte-num_bits;

        int byteCount=bytes_remaining;
        if(startBitInByte==0)
        	left=(8* bytes_remaining-num_bits)&7;
        
        // A field spanning more than four bytes, such as 30 bits starting at bit 5, yields 0.
        if(byteCount>4){
        	return 0;
        }

		for (int jj = 0; jj < byteCount; jj++) {
			int index = startByte + jj;
			if (index >= 0 && index < objData.length)
				physicalByte = objData[index] & 255;
			else
				physicalByte = 0;
			if (jj == 0)
				physicalByte = physicalByte & bitMasks[startBitInByte];

			//meld to correct bytes
			targetByte = physicalByte << byteShifts[byteCount - (jj + 1)];
			value += targetByte;
		}

        value=value>>left;

        return value;
    }

    public int getEntryOffset(int objToLoad) {

    	if(entryOffsets!=null && entryOffsets.length>objToLoad)
    		return entryOffsets[objToLoad];
    	else
    		return -1;

    }

    /**
     * Returns null when closed, when either map lacks objNum, or when the read throws.
     */
    public synchronized byte[] getObjectBytes(int objNum) {

    	if(closed)
    		return null;
    	
        Integer o = objNum;

        // ends holds inclusive end positions (see addEntry), so len = end - start + 1.
        if (offsets.containsKey(o) && ends.containsKey(o)) {
            int start = (Integer)offsets.get(o);
            int end= (Integer)ends.get(o);
            byte[] b;
            // Inclusive range, so start 100 and end 149 give 50 bytes.
            int len = (end-start)+1;
            
            long size = 0;
        	try {
        		if(channel.isOpen())
        			size = channel.size()-200;
			} catch (Exception e) {
				if(LogWriter.isLogging())
					LogWriter.writeLog("Exception: "+e.getMessage());
				size = 0;
			}
			
            if(size<end || (end-start)<1)
            	  return null;
            
            try {
            	
            	synchronized (channel) {
            		
            		ByteBuffer buffer = ByteBuffer.allocateDirect(len);
        			// Absolute read that leaves the channel position unchanged. clear() rewinds
        			// the buffer so get copies from byte 0, and any bytes a short read misses stay
        			// zero.
        			channel.read(buffer,start);
        			buffer.clear();
        			
        			b = new byte[buffer.capacity()];
        			
        			buffer.get(b, 0, b.length);
        			
				}
            	
			} catch (Exception e) {
				if(LogWriter.isLogging())
					LogWriter.writeLog("Exception: "+e.getMessage());
				b = null;
			}
            
             return b;
        }else{
            return null;
        }

    }


    /**
     * Both start and end are inclusive, and a repeated ref replaces the earlier range.
     */
    public void addEntry(int ref, int start, int end) {
        offsets.put(ref, start);
        ends.put(ref, end);
    }

	public void close() {
		closed = true;
		
	}

}
