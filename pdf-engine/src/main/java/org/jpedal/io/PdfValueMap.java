/*
 * Collects name/value pairs from a dictionary into this map, or into a PdfObjectValues store.
 * loadDictionary parses the dictionary and then scans either up to three keyed sub-dictionaries
 * or, when direct, only the dictionary itself. In each one it first follows a list of references,
 * reading each object and recursing with direct set. It then reads name/value pairs from an array.
 * The sub-dictionary's type decides where a pair goes: stored raw, decoded into objectValues by
 * storeDirectValue, or resolved by parseNestedValue. Recursive calls only take the raw path,
 * because a direct pass scans index 0 only.
 */
package org.jpedal.io;

import java.util.HashMap;

import org.jpedal.objects.PdfObjectValues;
import org.jpedal.objects.raw.NestedValueObject;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.StringObject;
import org.jpedal.utils.StringUtils;

/**
 * stores name/value pairs read from a dictionary
 */
public class PdfValueMap extends HashMap {

    /**
     * Used to read referenced objects and to resolve nested values; also passed to each
     * ParseContext.
     */
    private final ObjectSource source;

    //constructor
    public PdfValueMap(ObjectSource source) {
        this.source = source;
    }

    /**
     *
     * @param dictionary dictionary containing the values
     * @param objectValues store for values which are set directly
     * @param direct if true only the dictionary itself is scanned
     */
    public void loadDictionary(PdfDictionary dictionary, PdfObjectValues objectValues, boolean direct) {

        // Each call, including each recursive one, uses its own ParseContext.
        ParseContext parseContext = new ParseContext(this.source);
        parseContext.parseDictionary(dictionary);

        int[] typesToScan = {893600855, -2006286978, 1195921064};
	    int typesToScanSize = typesToScan.length;
	    
	    if (direct) {
	    	// Only typesToScan[0] is visited, so pairs found here hit the default branch.
	    	typesToScanSize = 1;
	    }

        for (int ii = 0; ii < typesToScanSize; ii++) {
        	
        	PdfDictionary typeDictionary;
        	
        	if (direct) {
        		typeDictionary = dictionary;
        	}
        	//if the direct variable is false, scan the sub-dictionary for this type
        	else {
        		typeDictionary = dictionary.getDictionary(typesToScan[ii]);
        	}
        

            if (typeDictionary != null) {
	    	    byte[][] keyArray = typeDictionary.getKeyArray(456733763);
	    	    if (keyArray != null && keyArray.length > 0) {
	    		    for (byte[] ref : keyArray) {
	    			    String parseValue = new String(ref);
	    			    // The reference string is wrapped in an object marked unloaded so that
	    			    // readObject fills it before recursion.
	    			    PdfDictionary parseDictionary = new StringObject(parseValue);
	    			    parseDictionary.setLoaded(false);
	    			    source.readObject(parseDictionary);
	    			    loadDictionary(parseDictionary, objectValues, true);
	    		    }
	    	    }
            
        	    PdfArrayIterator arrayDecoder = typeDictionary.getArrayIterator(826094945);
            
			    if (arrayDecoder != null && arrayDecoder.getTokenCount() > 0) {

				    String nextValue, nextItem;

				    //pick up values
				    while(arrayDecoder.hasMoreTokens()){
					    nextItem = arrayDecoder.getNextValueAsString(true);
					    if(arrayDecoder.hasMoreTokens()){

						    nextValue = arrayDecoder.getNextValueAsString(true);

						    switch (typesToScan[ii]) {
						    case -2006286978:
							    storeDirectValue(nextValue, parseContext, objectValues, nextItem);
							    break;
						    case 1195921064:
							    parseNestedValue(nextValue, parseContext, nextItem);
							    break;
						    default:
							    put(nextItem, nextValue);
							    break;
						    }
					    }
				    }
			    }
		    }
        }
    }

    /**
     * The value type is 2 when the value starts with '<', otherwise 1. Only values containing a
     * space or '<' are resolved and stored; any other value is not put at all.
     */
    private void parseNestedValue(String nextValue, ParseContext parseContext, String nextItem) {

        PdfDictionary decodeDict = new NestedValueObject(nextValue);

        decodeDict.reset();

        byte[] byteArray=StringUtils.toBytes(nextValue);

        if (byteArray[0] == '<') {
            decodeDict.setValueType(2);
        } else {
            decodeDict.setValueType(1);
        }

        //if space encoded data otherwise can just be decoded string
        if (nextValue.contains(" ") || nextValue.contains("<")) {

            decodeDict.setUnresolvedData(byteArray, 979194486);
            parseContext.parseDictionary(decodeDict);
            // The resolved result replaces any earlier entry under nextItem.
            put(nextItem, this.source.resolveValue(decodeDict, true, true, false, false, false, null));
        }
    }

    /**
     * The value type follows the same '<' rule as parseNestedValue. Values with a space or '<' are
     * parsed, and others are stored as given; a null result is never stored.
     */
    static void storeDirectValue(String nextValue, ParseContext parseContext, PdfObjectValues objectValues, String nextItem) {

        PdfDictionary decodeDict = new StringObject(nextValue);
        byte[] byteArray=StringUtils.toBytes(nextValue);

        if (byteArray[0] == '<') {
            decodeDict.setValueType(2);
        } else {
            decodeDict.setValueType(1);
        }

        String val;
        //if space encoded data otherwise can just be decoded string
        if (nextValue.contains(" ") || nextValue.contains("<")) {

            decodeDict.setUnresolvedData(byteArray, 6691);
            parseContext.parseDictionary(decodeDict);

            PdfDictionary resolved=decodeDict.getDictionary(6691);
            if(resolved!=null){
                // When the parsed key holds a dictionary, its decoded stream is converted with the
                // platform default charset.
                val= new String(resolved.getDecodedStream());
            }else
                val=decodeDict.getStringValue(6691);
        } else { //direct value
            val = nextValue;
        }

        if (val != null) {
            objectValues.setValue(nextItem, val);
        }
    }
}
