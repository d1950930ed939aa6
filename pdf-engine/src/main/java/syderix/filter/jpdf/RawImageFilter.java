/*
 * Bridges JPedal's image, mask, decode and error-tracking callbacks to a FilterDelegate that
 * decodes and draws images itself. JPedal asks takesImage whether an image is wanted, then
 * decodeImage looks at the last filter of the stream's chain: JPX and DCT bytes go to the delegate
 * unchanged, while the other filters are first rewritten as TIFF or PNG data by the delegate and
 * then decoded. Results are kept in the ObjectStore under a name built from the object id and any
 * forced size, and an optional ImageListener may remap ids and is told of each result. drawImage
 * paints images in horizontal bands clipped to the DRAW_BOUNDS hint, shrinking the band after an
 * OutOfMemoryError. One cancel flag is set by suspend and cleared by resume and at the start of
 * each decode or draw; isRunning, shouldStop and the band retry read it.
 */
package syderix.filter.jpdf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.filter.DecodeContext;
import ji.filter.DecodeSource;
import ji.filter.FilterDelegate;
import ji.filter.RenderHintKeys;
import ji.io.ImageData;
import ji.logging.jiLogger;
import ji.util.ColorType;
import ji.util.DrawScope;

import org.jpedal.external.DecodeHandler;
import org.jpedal.external.ErrorTracker;
import org.jpedal.external.ImageHandler;
import org.jpedal.external.MaskHandler;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfArrayIterator;

/**
 * Hooks into JPedal's image handling so that supported images are decoded
 * and drawn by the viewer's own filter delegate.
 */
public class RawImageFilter implements ImageHandler, MaskHandler, ErrorTracker, DecodeHandler {
	/**
	 * When true, decodeImage returns null right after scanning the filters, before any cache
	 * lookup or decoding.
	 */
	private final boolean passThrough;
	/**
	 * Lets drawImage paint images whose "daejaGenerated" property is a Boolean; without it such
	 * images are drawn only through the page flag or alwaysDraw.
	 */
	private final boolean useGenerated;
	/**
	 * Holds decoded images under names such as "daeja-32780" or "daeja-32780-200,50", written by
	 * decodeImage after each successful decode.
	 */
	private final ObjectStore imageCache;
	private final FilterDelegate delegate;
    /**
     * When true, drawImage paints every image it is handed, whatever its property or page flag.
     */
    private final boolean alwaysDraw;
	private final jiLogger logger;
	/**
	 * When false, takesImage refuses every image, which also stops the TIFF and PNG branch of
	 * decodeImage.
	 */
	private final boolean enabled;
    /**
     * Reported unchanged by engineAppliesMasks.
     */
    private final boolean multiPass;
	/**
	 * Passed to every delegate decode call; for four-component JPX and DCT images it also receives
	 * the DecodeHolder carrying the decode array.
	 */
	private DecodeContext filterContext;
	/**
	 * Optional hook set by setListener; when present it remaps ids before the cache lookup and is
	 * handed each decoded result.
	 */
	private ImageListener listener;
	private final boolean disabled = false;

    /**
     * Set by suspend, and cleared by resume and by resetCancelFlag at the start of each
     * decodeImage and drawImage call.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();

	public RawImageFilter(final ObjectStore imageCache, final FilterDelegate delegate, final boolean passThrough, final boolean useGenerated, final boolean alwaysDraw, final boolean enabled, final boolean multiPass, final jiLogger logger, final DecodeContext filterContext) {
		this.delegate = delegate;
		this.imageCache = imageCache;
		this.passThrough = passThrough;
		this.useGenerated = useGenerated;
        this.alwaysDraw = alwaysDraw;
        this.logger = logger;
        this.enabled = enabled;
		this.filterContext = filterContext;
        this.multiPass = multiPass;
    }

    @Override
    public boolean drawsAllImages() {
        return false;
    }

	/**
	 * Also called from the TIFF and PNG branch of decodeImage, so the same checks guard both
	 * JPedal's choice and the rewrite; an image without a colour-space dictionary passes the last
	 * check.
	 */
	@Override
	public boolean takesImage(final PdfDictionary image) {
		// nothing is handled while the filter is not enabled
		if (!enabled) {
			return false;
		}

		// only the expected subtype is handled
		final int subType = image.getParameterConstant(1147962727);
		if (subType != 1026635598) {
			return false;
		}

		// if there is a colour space, it must be one the filter understands
		final PdfDictionary ddColourSpace = image.getDictionary(2087749783);
		if (ddColourSpace != null) {
			if (findColorSpace(ddColourSpace) == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Decodes at the image's own size unless a soft mask is larger, with no inline or colour-space
	 * override; the mask methods call the private overload with a forced size instead.
	 */
	@Override
	public BufferedImage decodeImage(final org.jpedal.objects.GraphicsState gs, final PdfDictionary image) {
		return decodeImage(gs, image, null,false,false);
	}

	/**
	 * decodedRectSize, when given, fixes the output size and becomes part of the cache name;
	 * isInlinePdf and decodeColorSpaceKey force the single-component colour-space constant in the
	 * TIFF and PNG branch. Returns null on pass-through, an unknown last filter, missing stream
	 * data, an unsupported colour space or predictor, or any exception.
	 */
	private BufferedImage decodeImage(final org.jpedal.objects.GraphicsState gs, final PdfDictionary image, Dimension decodedRectSize, final boolean isInlinePdf, final boolean decodeColorSpaceKey) {
		// Clears any earlier suspend so this decode starts uncancelled.
		resetCancelFlag();
		PdfArrayIterator filters = image.getArrayIterator(1011108731);

		boolean isKnownFilter = false;
		boolean isDCTFilter = false;
		boolean isJPXFilter = false;
		boolean isCcittFaxFilter = false;
		boolean isPackbitsFilter = false;
		boolean isCcittGroup3Filter = false;
		boolean isLzwFilter = false;
		boolean isNoFilter = false;
		boolean isRunLengthFilter = false;

		// With no filter array, or an empty one, the data counts as unfiltered and takes the TIFF
		// branch. If the last filter's constant matches no case, isKnownFilter stays false and the
		// method ends with null. Example: a chain of two filters whose second is the DCT constant
		// sets only isDCTFilter.
		if(filters != null && filters.hasMoreTokens()){
			// The switch runs only once hasMoreTokens() has turned false, which also ends the loop, so only
			// the entry read last sets the flags.
			do {
				final int ref = filters.getNextValueAsConstant(true);
				if (filters.hasMoreTokens()) {
					// only the last filter of the chain is looked at
				} else {
					switch (ref) {
						case 1180911742:
							isDCTFilter = true;
							isKnownFilter = true;
							break;
						case 1399277700:
							isJPXFilter = true;
							isKnownFilter = true;
							break;
						case 2108391315:
						case 1250070:
							isCcittFaxFilter = true;
							isKnownFilter = true;
							break;
						case 2005566619:
						case 5692:
							isLzwFilter = true;
							isKnownFilter = true;
							break;
						case -1815163937:
						case 8732:
							isPackbitsFilter = true;
							isKnownFilter = true;
							break;
						case 1566984326:
						case 1845799:
							isCcittGroup3Filter = true;
							isKnownFilter = true;
							break;
						case 1247500931:
							isRunLengthFilter = true;
							isKnownFilter = true;
							break;
					}
				}
			}while (filters.hasMoreTokens() && !isKnownFilter);
		} else {
			// no filter
			isNoFilter=true;
			isKnownFilter=true;
		}

		// with pass-through on, JPedal decodes the image itself
		if(passThrough){
			return null;
		}

		if (isKnownFilter) {

			final DecodeHolder dh = new DecodeHolder();
			try {
				
				// Every known flag yields a type: JPX gives "jp2", DCT "jpg", and all others
				// "tif"; the type goes with the bytes to the delegate decode call.
				String fileType = null;
				// map the filter to a file extension
				if(isJPXFilter){
					fileType = "jp2";
				}else if (isDCTFilter) {
					fileType = "jpg";
				} else if (isCcittFaxFilter) {
					fileType = "tif";
				} else if(isPackbitsFilter){
					fileType = "tif";
				} else if(isCcittGroup3Filter){
					fileType = "tif";
				}else if(isNoFilter){
				    fileType = "tif";
                } else if (isLzwFilter){
                    fileType = "tif";
                } else if(isRunLengthFilter){
                	fileType = "tif";
                }	

				
				// Packs the two parts into one id, for example object number 12 and generation 1 give 12 + 32768
				// = 32780.
				int id = image.getObjectRefNum() + image.getObjectRefGeneration() * 32768;


				// the listener may map this id to another one
				int n = id;
				// The mapped id n, not the original, names the cache entry and is passed to the
				// delegate; the original is only logged.
				if (this.listener != null) {
					n = this.listener.mapImageId(id);
					this.logger.log("Image id changed to " + n + " from " + id);
				}

				PdfDictionary smaskdict = image.getDictionary(489767739);
				PdfDictionary softMask = image.getDictionary(489767774);
				final int actualHeight = image.getInt(959926393);
				final int actualWidth = image.getInt(959726687);

				// Runs only when the caller gave no size; if both mask dictionaries exist,
				// smaskdict is the one used. Example: a 100x50 image with a 200x50 mask forces
				// 200x50, while an 80x40 mask leaves the size null.
				if (decodedRectSize == null && (smaskdict!=null || softMask != null)) {
					int maskHeight;
					int maskWidth;
					if(smaskdict !=null){
						maskWidth = smaskdict.getInt(959726687);
						maskHeight = smaskdict.getInt(959926393);
					}else{
						maskWidth = softMask.getInt(959726687);
						maskHeight = softMask.getInt(959926393);
					}

					// decode at the larger of the image and mask sizes
					int usableHeight = Math.max(actualHeight, maskHeight);
					int usableWidth = Math.max(actualWidth, maskWidth);

					if (usableHeight != actualHeight || usableWidth != actualWidth) {
						decodedRectSize = new Dimension(
								usableWidth, usableHeight);
					}
				}

				// Example: id 32780 with a forced 200x50 size gives "daeja-32780-200,50", so
				// decodes at different sizes are stored apart.
				String cacheName = "daeja-" + n;

				if (decodedRectSize != null) {
					cacheName += "-" + decodedRectSize.width + "," + decodedRectSize.height;
				}
				final BufferedImage cached = imageCache.loadStoredImage(cacheName);
				// return a cached image of the right size
				if (cached != null) {
					// Without a forced size any cached image is returned; with one, a size
					// mismatch falls through to a fresh decode that is saved again under the same
					// name.
					if (decodedRectSize == null || ((cached.getWidth() == decodedRectSize.width) && (cached.getHeight() == decodedRectSize.height))) {
						return cached;
					}
				}

				byte[] streamData = image.getDecodedStream();

				// Nothing is cached or sent to the listener when the stream has no data.
				if(streamData==null){
					return null;
				}

				final ImageData jImageData;
				// Among the known filters only JPX and DCT reach this branch, so jImageData stays
				// null and the raw bytes go to decodeStreamData.
				if (!isCcittFaxFilter && !isPackbitsFilter && !isCcittGroup3Filter && !isNoFilter && !isLzwFilter && !isRunLengthFilter) {
					// JPX and DCT data are passed on as they are
					final PdfDictionary colorSpaceDict = image.getDictionary(2087749783);
					final int cs = findColorSpace(colorSpaceDict);
					// An unrecognised colour space stops the decode only when it carries the
					// subdictionary under -1313946392; other unrecognised ones are decoded anyway.
					if (cs == -1 && colorSpaceDict != null && colorSpaceDict.getDictionary(-1313946392) != null) {
						return null;
					}
					// four-component images get a decode array, with a default when the image has none
					if (cs == 1498837125) {
						final float[] decodeArray = image.getFloatArray(859785322);
						if (decodeArray != null) {
							dh.setDecodeArray(decodeArray);
						} else {
							// The default holds three 0-to-1 pairs; the holder reaches the
							// delegate only through filterContext.
							dh.setDecodeArray(new float[]{0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F});
						}
						filterContext.setDecodeSource(dh);
					}
					jImageData = null;
				} else {
					// the other filters are rewritten as a TIFF or PNG first
					if(!takesImage(image)){
						return null;
					}
					byte[] decodeParms = null;
					int n_colorSpace = 0;
					boolean handleInverse = false;
					// CCITT fax data starts inverted, and the decode range and decode-parameter
					// flag below can each flip it; example: CCITT with a reversed range and the
					// flag set goes true, false, true.
					if (isCcittFaxFilter) {
						handleInverse = true;
					}
					final boolean isImageMask = image.getBoolean(1516403337);
					final PdfDictionary colorSpaceDict = image.getDictionary(2087749783);


					// Masks, inline decodes and soft-mask decodes use the single-component
					// constant whatever their colour-space dictionary says.
					if (isImageMask || isInlinePdf || decodeColorSpaceKey) {
						n_colorSpace = 1568372915;
					} else {
						// A stream under the key read into deviceN becomes decodeParms, which
						// later makes getComponentCount answer 1; a missing colour-space
						// dictionary leaves n_colorSpace at 0, which getComponentCount rejects.
						if (colorSpaceDict != null) {
							PdfDictionary deviceN = colorSpaceDict.getDictionary(1060856191);
							if (deviceN != null) {
								decodeParms = deviceN.getDecodedStream();
							}

							int cs = findColorSpace(colorSpaceDict);

							if (cs != -1) {
								n_colorSpace = cs;
							} else {
								return null;
							}
						}
					}
					image.getInt(-1413045608);

					final int ptBitsPerComponent = image.getInt(-1344207655);

					if (!isJPXFilter || (!isInlinePdf && isImageMask)) {
						if (n_colorSpace == 1568372915) {
							final float[] decodeArray = image.getFloatArray(859785322);
							// Example: a decode array [1, 0] has its first value above its second
							// and flips handleInverse; [0, 1] leaves it.
							if (decodeArray != null && decodeArray.length == 2) {
								if (decodeArray[0] > decodeArray[1]) {
									// a reversed decode range inverts the image
									handleInverse = !handleInverse;
								}
							}
						}
					}
					final PdfDictionary decodeParamsDict =  image.getDictionary(1888135062);
					
					if(decodeParamsDict != null){
						// A true boolean under 1297445940 in the decode parameters flips the
						// inversion once more.
						final boolean K = decodeParamsDict.getBoolean(1297445940);
						if(K){
							handleInverse = !handleInverse;
						}
					}

					int cCITTParamsK= 0;

					if (decodeParamsDict != null) {
						cCITTParamsK = decodeParamsDict.getInt(27);
					}
					else{
						// fall back to the raw parameter text
						Object[] objects = image.getRawValue(1888135062);
						if (objects != null) {
							byte[] value = (byte[]) objects[0];
							if (value != null) {
								// Only the exact text "K -1" is recognised; any other raw text
								// leaves K at 0.
								if (new String(value).contains("K -1")) {
									cCITTParamsK = -1;
								}
							}
						}
					}


					final int predictor;
					final int colors;
					int filterType;


					// K at 0 or above selects type 3 and below 0 type 4; these type numbers and
					// the colour counts go straight to encodeTiff.
					if (isCcittFaxFilter && cCITTParamsK >= 0) {
						filterType = 3;
						colors = 1;
					}
					else if (isCcittFaxFilter && cCITTParamsK < 0) {
						filterType = 4;
						colors = 1;
					} else if(isPackbitsFilter){
						filterType = 32773;
						colors = 1;
					}else if(isCcittGroup3Filter){
						// Group 3, LZW and unfiltered data take their component count from the
						// colour space, and -1 ends the decode with null; example: the constant
						// mapped to ColorType.RGB below, with no decode parameters, gives 3.
						colors = getComponentCount(decodeParms,n_colorSpace);
						if(colors != -1){
							filterType = 5;
						}else{
							return null;
						}
					} else if(isLzwFilter){
						colors = getComponentCount(decodeParms, n_colorSpace);

						if(colors != -1){
							filterType = 8;
						}else{
							return null;
						}
					} else if(isNoFilter){
						colors = getComponentCount(decodeParms, n_colorSpace);

						if(colors != -1){
							filterType = 1;
						}else{
							return null;
						}
					} else if(isRunLengthFilter){
						colors = 1;
						filterType = 1;
					}  else{
						 return null;
					}


                    // The predictor comes from the same decode-parameter dictionary and is 0 when
                    // that is absent. Predictor 15 builds PNG data with a ColorType chosen from
                    // the colour space, left null for any other constant; 2 or less, including 0,
                    // builds TIFF data with 1200 by 1200 resolution arguments; anything else, such
                    // as 12 or 16, returns null.
                    final PdfDictionary predictorParams = image.getDictionary(1888135062);
                    predictor = predictorParams != null ? predictorParams.getInt(1970893723) : 0;
                    if(predictor== 15) {
                        ColorType colorspace = null;
                        switch (n_colorSpace) {
                            case 1568372915:
                                colorspace = ColorType.GRAY;
                                break;
                            case 1498837125:
                                colorspace = ColorType.CMYK;
                                break;
                            case 1785221209:
                                colorspace = ColorType.RGB;
                                break;
                            default:
                                break;
                        }
                        jImageData = delegate.encodePng(streamData, actualWidth, actualHeight, ptBitsPerComponent, decodeParms, colorspace, predictor);
                        logger.log("Raw Image saved as PNG with predictor 15");
                    }
                    else if (predictor <= 2) {
                        jImageData = delegate.encodeTiff(streamData, filterType, actualWidth, actualHeight, ptBitsPerComponent, colors, 1200.0, 1200.0, decodeParms, handleInverse, n_colorSpace, predictor);
                        logger.log("Raw Image saved as TIF with predictor " + predictor);
                    }
                    else{
                        logger.log("Raw Image has predictor " + predictor + ". 3 - 14 - Not Handled");
                        return null;
                    }
                }

				BufferedImage currentImage = null;

				// Null jImageData means raw JPX or DCT bytes; otherwise the bytes of the rewritten
				// TIFF or PNG are decoded, both at the forced size if one was set.
				if (jImageData == null) {
					currentImage = delegate.decodeStreamData(streamData, n, fileType, decodedRectSize, filterContext);
				} else {
					currentImage = delegate.decodeImageData(jImageData.getBytes(), n, fileType, decodedRectSize, filterContext);
				}

				// The listener hears about every attempt that reached the delegate, including a
				// null result.
				if(listener != null) {
					listener.onImageReady(currentImage);
				}

				if(currentImage!=null) {
					imageCache.saveStoredImage(cacheName, currentImage, false, true, false, null);
				}

				return currentImage;
			} catch (final Exception e) {
				delegate.log("Error", e);
			}
		}
		return null;
	}

	private void resetCancelFlag() {
		cancelled.set(false);
	}

	/**
	 * Looks in the nested dictionary under 895578984 when it exists, otherwise in the given one,
	 * trying key 2087749783 and then 2054519176. The result is one of the four constants
	 * validColorSpace accepts, or -1 for a null dictionary or no match.
	 */
	public int findColorSpace(final PdfDictionary psDictionaryDeviceColorSpace) {
		int commonColorSpace = -1;

		if (psDictionaryDeviceColorSpace == null) {
			return commonColorSpace;
		}

		PdfDictionary decodedImageCSdict = psDictionaryDeviceColorSpace.getDictionary(895578984);

		if (decodedImageCSdict != null) {
			commonColorSpace = validColorSpace(decodedImageCSdict.getParameterConstant(2087749783));
			// fall back to the second key
			if (commonColorSpace == -1) {
				commonColorSpace = validColorSpace(decodedImageCSdict.getParameterConstant(2054519176));
			}
		} else {
			commonColorSpace = validColorSpace(psDictionaryDeviceColorSpace.getParameterConstant(2087749783));
			// fall back to the second key
			if (commonColorSpace == -1) {
				commonColorSpace = validColorSpace(psDictionaryDeviceColorSpace.getParameterConstant(2054519176));
			}
		}
		return commonColorSpace;
	}
	
	/**
	 * Passes through exactly four colour-space constants unchanged and maps everything else to -1.
	 */
	private int validColorSpace(int n_color){
		int validColor= -1;
		switch(n_color){
		case 1568372915:
			validColor =n_color;
			break;
		case 1785221209:
			validColor =n_color;
			break;
		case 1498837125:
			validColor =n_color;
			break;
		case 895578984:
			validColor =n_color;
			break;
		default:
			validColor = -1;
		}
		return validColor;
	}

	/**
	 * Example: the constant mapped to ColorType.RGB with no decode parameters gives 3, the CMYK
	 * one gives 4, the single-component one gives 1, and any non-null decodeParams gives 1
	 * whatever the type. Any other type without parameters gives -1, which decodeImage treats as
	 * unsupported.
	 */
	protected int getComponentCount(byte[] decodeParams, int n_type) {
		int val;
		if(n_type != 1568372915 && decodeParams ==null){
			if(n_type == 1785221209){
				val =3;
			}else if(n_type == 1498837125){
				val =4;
			}else{
				val =-1;
			}
		}else{
			val =1;
		}
		return val;
	}

	/**
	 * Carries the decode array of a four-component JPX or DCT image to the delegate through
	 * filterContext; as an inner class each holder belongs to a filter instance.
	 */
	public class DecodeHolder implements DecodeSource {
		float[] decodeArray = null;

		public float[] getDecodeArray() {
			return decodeArray;
		}

		public void setDecodeArray(final float[] decodeArray) {
			this.decodeArray = decodeArray;
		}
	}

	@Override
	public boolean keepsEngineDrawing() {
		return false;
	}

	/**
	 * Draws only when useGenerated is on and the image has a Boolean "daejaGenerated" property,
	 * when bit 8 of pageNumber is set, or when alwaysDraw is on; otherwise it returns false
	 * without drawing. Bit 2 of pageNumber suppresses the extra quarter turn that bit 8 adds. The
	 * result is true once any band was drawn or the area was empty.
	 */
	@Override
	public boolean drawImage(final BufferedImage img, final int pageNumber, final AffineTransform imgTransform, final String fileType, final Graphics2D
			g2, final boolean i_annotationMode, final ObjectStore cache, final boolean isBackGround) {
		resetCancelFlag();

        boolean wasDrawn = false;
		// generated images are drawn here when useGenerated is set
		final Object o = img.getProperty("daejaGenerated");
		Object originalInterpolationHint = null;
		try {
			originalInterpolationHint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

			// binary images use nearest neighbour interpolation when the hint asks for it
			if (isBinaryImage(img) && g2.getRenderingHint(RenderHintKeys.NEAREST_FOR_BINARY) == Boolean.TRUE) {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			}

	        // Example: pageNumber 8 sets the flag and adds the quarter turn, 10 (8 plus 2) sets it
	        // without the turn, and 2 alone does neither.
	        boolean drawFlagSet=(pageNumber & 8) == 8;


			if(((useGenerated && o instanceof Boolean) || drawFlagSet || alwaysDraw)){

				// Without the DRAW_BOUNDS hint there is no area to fill, so nothing is drawn.
				Rectangle rectangle = (Rectangle) g2.getRenderingHint(RenderHintKeys.DRAW_BOUNDS);
				if(rectangle==null){
					return false;
				}

				// The caller's transform is restored in the finally block even when a band throws.
				AffineTransform backupAff = g2.getTransform();
				try {
					g2.transform(imgTransform);

                    if(drawFlagSet && ((pageNumber & 2) != 2)){
                        AffineTransform Tx2 = new AffineTransform();
                        // Turns the image a quarter turn about its centre and shifts it so it sits
                        // at the origin with width and height swapped. Example: for a 100x50 image
                        // the shift is (-25, 25), corner (0,0) lands at (50,0) and corner (100,50)
                        // at (0,100).
                        Tx2.translate(img.getHeight()/2-img.getWidth()/2, img.getWidth()/2-img.getHeight()/2);
                        Tx2.quadrantRotate(1, img.getWidth()/2, img.getHeight()/2);
                        g2.transform(Tx2);
                    }

					final AffineTransform inverse;
					try {
						// The inverse maps the device-space DRAW_BOUNDS corners into image space,
						// so only the visible part of the image is drawn; a singular transform
						// gives false.
						inverse = g2.getTransform().createInverse();
					} catch (final NoninvertibleTransformException e) {
						logger.log("Could not invert graphics transform.", e);
						return false;
					}
					final Point2D.Double p1 = new Point2D.Double(rectangle.x, rectangle.y);
					final Point2D.Double p2 = new Point2D.Double(rectangle.x+rectangle.width, rectangle.y+rectangle.height);
					final Point2D ip1 = inverse.transform(p1,null);
					final Point2D ip2 = inverse.transform(p2, null);

					int minx, maxx, miny, maxy;

					// a negative scale swaps the corners, so check which one is the smaller
					if(ip1.getY() <= ip2.getY()){
						miny = (int)Math.floor(ip1.getY());
						maxy = (int)Math.ceil(ip2.getY());
					}else{
						miny = (int)Math.ceil(ip1.getY());
						maxy = (int)Math.floor(ip2.getY());
					}

					if(ip1.getX() <= ip2.getX()){
						minx = (int) Math.floor(ip1.getX());
						maxx = (int) Math.ceil(ip2.getX());
					}else{
						minx = (int) Math.ceil(ip1.getX());
						maxx = (int) Math.floor(ip2.getX());
					}

					// the image is drawn in horizontal bands, the first one covering the whole area
					int rowIndex = miny;
					if (rowIndex < 0) {
						rowIndex = 0;
					}
					int bandEnd = maxy;
					final int firstBand = bandEnd - rowIndex;
					// bandSize is the first band's height pushed one away from zero, 12 for rows
					// 10 to 21; it matters only once a band has failed, and its sign tells the
					// loop which way rows advance.
					int bandSize = firstBand+(firstBand > 0 ? 1 : -1);
					int bandCount = 0;

					try {
						final FilterDelegate.ImageDrawer initContext = delegate.getImageDrawer();
						DrawScope.begin();
						Integer drawnEnd;
						do {
							drawnEnd = bandEnd;
							try {
								// we cant deal with zero-width or zero-height, so just say we're good...
								if (minx == maxx || rowIndex == bandEnd) {
									wasDrawn = true;
								} else {
									// Source and destination rectangles are the same, since g2
									// already carries the image transform.
									if (initContext.drawImage(g2, img, minx, rowIndex, maxx, bandEnd, minx, rowIndex, maxx, bandEnd, null)) {
										wasDrawn = true;
									}
								}

								// the next band keeps the same height, clipped to the end of the area
								int step = bandEnd - rowIndex;
								int nextEnd = bandEnd + step;
								// After the first band, which spans the whole area, nextEnd is
								// clipped to maxy, so an undisturbed draw makes one call.
								if(step > 0 && nextEnd > maxy){
									nextEnd = maxy;
								}
								if(step < 0 && nextEnd < maxy){
									nextEnd = maxy;
								}
								rowIndex = bandEnd;
								bandEnd = nextEnd;
								bandCount++;
							}catch(final OutOfMemoryError e){
								// On running out of memory the same band is retried at a smaller
								// height, unless suspend has set the cancel flag.
								logger.log("Using band size of " + bandSize + ".", e);
								if (isCancelled()) {
									break;
								}
								// retry the current band with a smaller size
								bandSize = bandEnd - rowIndex;
								if (Math.abs(bandSize) <= 1) {
									logger.log("Band size ended up less than or equal to 1 line.", e);
									throw e;
								}
								if (Math.abs(bandSize) > 3) {
									bandSize /= 2;
								} else if (bandSize > 0) {
									bandSize--;
								} else {
									bandSize++;
								}
								// Recomputed as the number of bands of the new size needed for the
								// whole span, rounded up.
								bandCount = Math.abs((maxy-miny) / (bandSize));
								if (Math.abs(bandCount * (bandSize)) < Math.abs(maxy-miny)) {
									bandCount++;
								}
								bandEnd = rowIndex + bandSize;
								// A null drawnEnd keeps the loop going to retry the band unless
								// cancelled.
								drawnEnd = null;
							}
						} while ((!isCancelled() && drawnEnd == null) ||
								( bandSize > 0 && drawnEnd != null && drawnEnd < maxy) || ( bandSize < 0 && drawnEnd != null && drawnEnd > maxy));
					} finally {
						// Ends the scope begun before the first band, also when an error is
						// rethrown.
						DrawScope.end();
					}

				} finally {
					g2.setTransform(backupAff);
				}

				return wasDrawn;
			}

			return false;
		} finally {
			// The interpolation hint is put back only when one was set before the call.
			if (originalInterpolationHint!=null){
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, originalInterpolationHint);
			}
			if (!wasDrawn) {
				logger.log("Unable to draw custom image");
			}
		}
	}

	/**
	 * Counts as binary when the image type is byte-binary or its colour model is indexed with
	 * exactly two entries.
	 */
	private boolean isBinaryImage(final BufferedImage img) {
		if (img.getType() == BufferedImage.TYPE_BYTE_BINARY) {
			return true;
		}

		final ColorModel colorModel = img.getColorModel();
		if (colorModel instanceof IndexColorModel) {
			if (((IndexColorModel) colorModel).getMapSize() == 2) {
				return true;
			}
		}

		return false;
	}

	public void setListener(final ImageListener listener) {
		this.listener  = listener;
	}

	public void clearListener() {
		this.listener = null;
	}

	/**
	 * Sets the cancel flag, stopping an out-of-memory retry in drawImage and making shouldStop report cancelled,
	 * then forwards to the delegate when there is one.
	 */
	public void suspend(){
		cancelled.set(true);
		if (this.delegate != null) {
			this.delegate.suspend();
		}
	}


	/**
	 * Clears the cancel flag, so band retries and shouldStop carry on, and forwards to the
	 * delegate when there is one.
	 */
	public void resume(){
		cancelled.set(false);
		if (this.delegate != null) {
			this.delegate.resume();
		}
	}

	/**
	 * Decodes the SMask dictionary at the base image's size with the colour-space override, so its
	 * TIFF or PNG data is built as single-component and cached under a sized name. Returns null
	 * when that decode fails; otherwise the delegate combines image, mask and the mask's decode
	 * array.
	 */
	@Override
	public BufferedImage applySoftMask(final org.jpedal.color.ColorSpace colorSpace, final byte[] iDataBlock, final String cCITTFaxDecode, final int arrayCount, final int colorComponentCount,
						   final PdfDictionary decodeParms, final boolean alreadyCached, final boolean isInverted, final BufferedImage image, final PdfDictionary pdfImageObject,
						   PdfDictionary SMask, final boolean indexed) {

		// the soft mask is decoded at the size of the image
		final BufferedImage smap = decodeImage(null, SMask,new Dimension(image.getWidth(),image.getHeight()),false,true);

		if (smap == null) {
			return null;
		}

		final float[] decode = SMask.getFloatArray(859785322);

        return delegate.applySoftMask(image, smap, decode);
	}

	@Override
	public BufferedImage applyMask(final org.jpedal.color.ColorSpace iCS, final int acr_stenc_mask, final boolean alreadyCached, final boolean isInverted, final BufferedImage Img,
						   final int pX, final byte[] i_data,
						   final PdfDictionary i_obj, final int i_width, final PdfObjectReader current, final byte[] i_globalDecodeArrayImage) {

		// An int array under 489767739 means colour-key masking, handled by the delegate without
		// decoding any mask data.
		final int[] colorsToRemove = i_obj.getIntArray(489767739);
		if(colorsToRemove!=null){
			return delegate.applyMaskArray(Img, colorsToRemove);
		}

		// The mask object's stream is read first; the decode that follows takes the inline path at
		// the base image's size.
		current.readStream(i_obj, true, true, false, false, false, i_obj.getCacheName(current.getObjectReader()));

		final BufferedImage smap = decodeImage(null, i_obj,new Dimension(Img.getWidth(),Img.getHeight()),true,false);

		if (smap == null) {
			return null;
		}

		final float[] decode = i_obj.getFloatArray(859785322);

        return delegate.applyImageMask(Img, smap, decode);
	}

	@Override
	public boolean engineAppliesMasks() {
	    return multiPass;
    }

	private boolean isCancelled() {
        return cancelled.get();
	}

    /**
     * Messages are neither stored nor reported back.
     */
    @Override
    public void addMessage(String message) {

    }

    @Override
    public String getMessages() {
        return null;
    }

    /**
     * isRunning and shouldStop report the same flag with opposite sense.
     */
    @Override
    public boolean isRunning(){
		return !isCancelled();
	}

    @Override
    public boolean shouldStop(int page, int type) {
        return isCancelled();
    }

	@Override
    public void startedPage(int page) {

    }

    @Override
    public void finishedPage(int page) {

    }

    /**
     * Returns null for a null image; otherwise hands the delegate the byte decode values together
     * with the float decode array read from raw under 859785322.
     */
    @Override
    public BufferedImage applyDecode(BufferedImage image, PdfDictionary raw, byte[] decode, float[] pdfDecodeArray) {

        if(image == null) {
            return null;
        }

        final float[] Decode = raw.getFloatArray(859785322);
        return delegate.applyDecode(image, decode, Decode) ;

    }


    /**
     * mapImageId is asked before each cache lookup in decodeImage, and onImageReady receives every
     * result that reached the delegate, possibly null.
     */
    public interface ImageListener {
		void onImageReady(BufferedImage foundImage);

		/**
		 * @param i image id
		 * @return mapped image id
         */
		int mapImageId(int i);
	}
}
