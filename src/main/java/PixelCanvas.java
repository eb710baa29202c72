/*
 * Software rasterizer over an int array of packed RGB pixels stored row by row at index y * width
 * + x. A drawing color is set with setColor and a clip rectangle with setClip. fillRect, drawLine
 * and blit test pixels against that clip, and the outline, ellipse and arc routines are built from
 * fillRect or drawLine calls. Arcs read a half-degree sine table in 16.16 fixed point. fillRect
 * can route pixels through PixelBlend; drawLine, plotArc and blit overwrite, and drawOn hands the
 * buffer to a MIDP Graphics through drawRGB.
 */
import javax.microedition.lcdui.Graphics;

public final class PixelCanvas {

	/**
	 * Row-major buffer of exactly width * height entries, allocated by the constructor; every
	 * write path computes y * width + x.
	 */
	public int[] pixels;
	public int width;
	public int height;
	/**
	 * Clip rectangle: left and top are the first usable column and row, right and bottom are one
	 * past the last for fillRect and blit; the constructor starts it as the whole buffer.
	 */
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	/**
	 * Packed 0xRRGGBB value written by every drawing call, built by setColor.
	 */
	int color;

	// Sine table in half-degree steps (720 entries), 16.16 fixed point (-65535..65535)
	private int [] SIN_TABLE = {
        0, 573, 1146, 1720, 2293, 2866, 3439, 4011, 4583, 5155, 5727, 6298,
        6868, 7438, 8008, 8576, 9145, 9712, 10279, 10845, 11410, 11974, 12537,
        13100, 13661, 14221, 14781, 15339, 15896, 16451, 17006, 17559, 18111,
        18661, 19210, 19758, 20304, 20848, 21391, 21932, 22472, 23009, 23546,
        24080, 24612, 25143, 25671, 26198, 26722, 27245, 27766, 28284, 28800,
        29314, 29826, 30335, 30842, 31347, 31850, 32350, 32847, 33342, 33834,
        34324, 34811, 35296, 35778, 36257, 36733, 37206, 37677, 38145, 38610,
        39072, 39530, 39986, 40439, 40889, 41335, 41779, 42219, 42656, 43090,
        43520, 43947, 44371, 44791, 45208, 45621, 46031, 46438, 46841, 47240,
        47636, 48028, 48416, 48800, 49181, 49558, 49932, 50301, 50667, 51029,
        51387, 51740, 52090, 52436, 52778, 53116, 53450, 53780, 54106, 54427,
        54744, 55057, 55366, 55671, 55972, 56268, 56559, 56847, 57130, 57409,
        57683, 57953, 58219, 58480, 58736, 58989, 59236, 59479, 59718, 59952,
        60181, 60406, 60626, 60841, 61052, 61258, 61459, 61656, 61848, 62035,
        62218, 62396, 62569, 62737, 62900, 63059, 63213, 63361, 63505, 63645,
        63779, 63908, 64033, 64153, 64267, 64377, 64482, 64582, 64677, 64767,
        64852, 64932, 65007, 65077, 65143, 65203, 65258, 65308, 65353, 65394,
        65429, 65459, 65484, 65504, 65520, 65530, 65535, 65535, 65530, 65520,
        65505, 65485, 65460, 65430, 65395, 65355, 65310, 65260, 65205, 65145,
        65080, 65010, 64935, 64855, 64770, 64681, 64586, 64486, 64381, 64272,
        64157, 64038, 63913, 63784, 63650, 63511, 63367, 63219, 63065, 62907,
        62743, 62575, 62403, 62225, 62043, 61856, 61664, 61467, 61266, 61060,
        60850, 60634, 60414, 60190, 59961, 59727, 59489, 59246, 58998, 58746,
        58490, 58229, 57964, 57694, 57420, 57141, 56858, 56571, 56279, 55983,
        55683, 55379, 55070, 54757, 54440, 54118, 53793, 53463, 53130, 52792,
        52450, 52104, 51754, 51401, 51043, 50681, 50316, 49946, 49573, 49196,
        48816, 48431, 48043, 47651, 47256, 46857, 46454, 46048, 45638, 45224,
        44808, 44388, 43964, 43537, 43107, 42673, 42236, 41796, 41353, 40907,
        40457, 40004, 39549, 39090, 38628, 38163, 37696, 37225, 36752, 36276,
        35797, 35315, 34831, 34344, 33854, 33362, 32867, 32369, 31870, 31367,
        30863, 30356, 29846, 29335, 28821, 28305, 27786, 27266, 26743, 26219,
        25692, 25164, 24633, 24101, 23567, 23031, 22493, 21954, 21413, 20870,
        20325, 19779, 19232, 18683, 18133, 17581, 17028, 16474, 15918, 15361,
        14803, 14244, 13684, 13122, 12560, 11997, 11432, 10867, 10301, 9735,
        9167, 8599, 8030, 7461, 6891, 6320, 5749, 5178, 4606, 4034, 3462,
        2889, 2316, 1743, 1169, 596, 22, -550, -1123, -1697, -2270, -2843,
        -3416, -3988, -4560, -5132, -5704, -6275, -6845, -7415, -7985, -8554,
        -9122, -9689, -10256, -10822, -11387, -11951, -12515, -13077, -13639,
        -14199, -14758, -15316, -15873, -16429, -16984, -17537, -18089, -18639,
        -19188, -19736, -20282, -20826, -21369, -21910, -22450, -22988, -23524,
        -24058, -24591, -25121, -25650, -26177, -26701, -27224, -27745, -28263,
        -28779, -29293, -29805, -30315, -30822, -31327, -31829, -32329, -32827,
        -33322, -33815, -34304, -34792, -35276, -35758, -36237, -36714, -37187,
        -37658, -38126, -38591, -39053, -39512, -39968, -40421, -40871, -41317,
        -41761, -42201, -42638, -43072, -43503, -43930, -44354, -44774, -45191,
        -45605, -46015, -46421, -46824, -47224, -47620, -48012, -48400, -48785,
        -49166, -49543, -49917, -50286, -50652, -51014, -51372, -51726, -52076,
        -52422, -52765, -53103, -53437, -53767, -54092, -54414, -54732, -55045,
        -55354, -55659, -55959, -56256, -56548, -56835, -57119, -57398, -57672,
        -57942, -58208, -58469, -58726, -58978, -59226, -59469, -59708, -59942,
        -60172, -60397, -60617, -60832, -61043, -61250, -61451, -61648, -61840,
        -62028, -62211, -62389, -62562, -62730, -62894, -63052, -63206, -63355,
        -63500, -63639, -63774, -63903, -64028, -64148, -64263, -64373, -64478,
        -64578, -64673, -64763, -64849, -64929, -65004, -65075, -65140, -65201,
        -65256, -65306, -65352, -65392, -65428, -65458, -65483, -65504, -65519,
        -65529, -65535, -65535, -65530, -65521, -65506, -65486, -65461, -65431,
        -65397, -65357, -65312, -65262, -65207, -65148, -65083, -65013, -64938,
        -64859, -64774, -64684, -64590, -64490, -64386, -64276, -64162,
		-64043, -63919, -63790, -63656, -63517, -63373, -63225, -63071,
		-62913, -62750, -62582, -62410, -62232, -62050, -61863, -61672,
		-61475, -61274, -61069, -60858, -60643, -60423, -60199, -59970,
		-59737, -59498, -59256, -59009, -58757, -58501, -58240, -57975,
		-57705, -57431, -57153, -56870, -56583, -56291, -55995, -55695,
		-55391, -55082, -54770, -54453, -54131, -53806, -53477, -53143,
		-52806, -52464, -52118, -51769, -51415, -51058, -50696, -50331,
		-49962, -49589, -49212, -48831, -48447, -48059, -47667, -47272,
		-46873, -46470, -46064, -45655, -45241, -44825, -44405, -43981,
		-43555, -43124, -42691, -42254, -41814, -41371, -40925, -40475,
		-40023, -39567, -39109, -38647, -38182, -37715, -37244, -36771,
		-36295, -35816, -35335, -34850, -34363, -33874, -33382, -32887,
		-32390, -31890, -31388, -30883, -30376, -29867, -29355, -28842,
		-28326, -27807, -27287, -26765, -26240, -25714, -25185, -24655,
		-24123, -23589, -23053, -22515, -21976, -21435, -20892, -20348,
		-19802, -19254, -18705, -18155, -17604, -17050, -16496, -15941,
		-15384, -14826, -14267, -13706, -13145, -12583, -12020, -11455,
		-10890, -10325, -9758, -9190, -8622, -8054, -7484, -6914, -6344,
		-5773, -5201, -4629, -4057, -3485, -2912, -2339, -1766, -1193,
		-619, -46, 527, 1100, 1673, 2246, 2819, 3392, 3965, 4537, 5109,
		5680, 6251, 6822, 7392, 7962, 8530, 9099, 9666, 10233, 10799,
		11364, 11928, 12492, 13054, 13616, 14176, 14735, 15294, 15851,
		16406, 16961, 17514, 18066, 18617, 19166, 19713, 20259, 20804,
		21347, 21888, 22428, 22966, 23502, 24037, 24569, 25100, 25629,
		26155, 26680, 27203, 27723, 28242, 28758, 29273, 29784, 30294,
		30801, 31306, 31809, 32309, 32807, 33302, 33795, 34285, 34772,
		35257, 35739, 36218, 36694, 37168, 37639, 38107, 38572, 39034,
		39493, 39949, 40402, 40852, 41299, 41743, 42183, 42621, 43055,
		43485, 43913, 44337, 44757, 45174, 45588, 45998, 46405, 46808
        , 47208, 47604, 47996, 48384, 48769, 49151, 49528, 49902, 50271
        , 50637, 50999, 51358, 51712, 52062, 52408, 52751, 53089, 53423
        , 53753, 54079, 54401, 54719, 55032, 55341, 55646, 55947, 56244
        , 56536, 56824, 57107, 57386, 57661, 57931, 58197, 58459, 58716
        , 58968, 59216, 59459, 59698, 59933, 60162, 60387, 60608, 60824
        , 61035, 61241, 61443, 61640, 61833, 62020, 62203, 62381, 62555
        , 62723, 62887, 63046, 63200, 63350, 63494, 63634, 63768, 63898
        , 64023, 64143, 64258, 64368, 64474, 64574, 64669, 64760, 64845
        , 64926, 65001, 65072, 65138, 65198, 65254, 65304, 65350, 65391
        , 65426, 65457, 65482, 65503, 65519, 65529, 65535, 65535, 65531
	};

	/**
	 * Starts the clip at the full buffer because clipLeft and clipTop default to 0 and the right
	 * and bottom edges take the size.
	 */
	public PixelCanvas(int width, int height) {

		this.width = width;
		this.clipRight = this.width;
		this.height = height;
		this.clipBottom = this.height;
		pixels = new int[(this.width * this.height)];
	}

	/**
	 * Clamps the requested rectangle to the buffer before storing it. For example, setClip(-5, 10,
	 * 20, 30) on a 100x100 canvas gives clipLeft 0, clipRight 15, clipTop 10, clipBottom 40. A
	 * rectangle wholly outside ends with a negative size, which collapses to an empty clip at x,
	 * y.
	 */
	public final void setClip(int x, int y, int clipWidth, int clipHeight) {
		if (x < 0) {
			clipWidth += x;
			x = 0;
		}
		if (y < 0) {
			clipHeight += y;
			y = 0;
		}
		if (x + clipWidth > this.width) {
			clipWidth = this.width - x;
		}
		if (y + clipHeight > this.height) {
			clipHeight = this.height - y;
		}
		if (clipWidth < 0 || clipHeight < 0) {
			clipHeight = 0;
			clipWidth = 0;
		}
		this.clipLeft = x;
		this.clipTop = y;
		this.clipRight = this.clipLeft + clipWidth;
		this.clipBottom = this.clipTop + clipHeight;
	}

	// Always draws from the top of the pixel buffer; srcX and srcY are ignored
	public final void drawOn(Graphics graphics, int x, int y, int srcX, int srcY, int width,
			int height) {
		// The width and height arguments size the copied area, with this.width as the scan length;
		// processAlpha is false, so any top byte in a pixel is ignored.
		graphics.drawRGB(this.pixels, 0, this.width, x, y, width, height, false);
	}

	public final void setColor(int red, int green, int blue) {
		// Components are shifted without masking, so each must already be in 0..255 or it spills
		// into its neighbour.
		this.color = red << 16 | green << 8 | blue;
	}

	/**
	 * Clips the rectangle to the clip box, then fills it row by row starting at y * width + x.
	 * Example: fillRect(-3, 2, 10, 4) under the full clip becomes x 0, width 7. A width or height
	 * that is zero or negative after the left or top trim makes the loops run zero times.
	 */
	public final void fillRect(int x, int y, int width, int height) {
		int offset;
		int row;
		int index;
		if (x < this.clipLeft) {
			offset = this.clipLeft - x;
			width -= offset;
			x = this.clipLeft;
		}
		if (y < this.clipTop) {
			offset = this.clipTop - y;
			height -= offset;
			y = this.clipTop;
		}
		// The assignment inside the condition trims width to the right edge and returns when
		// nothing is left; the next line does the same for height against the bottom.
		if (x + width > this.clipRight && (width = this.clipRight - x) <= 0) {
			return;
		}
		if (y + height > this.clipBottom && (height = this.clipBottom - y) <= 0) {
			return;
		}
		offset = y * this.width + x;
		// With blending on, each covered pixel becomes PixelBlend.blend of the current color and
		// the pixel already there; otherwise the color is stored directly.
		if (PixelBlend.blendEnabled) {
			for (row = 0; row < height; row++) {
				index = offset + row * this.width;
				for (int i = 0; i < width; i++) {
					this.pixels[index] = PixelBlend.blend(this.color, this.pixels[index]);
					index++;
				}
			}
		} else {
			for (row = 0; row < height; row++) {
				index = offset + row * this.width;
				for (int i = 0; i < width; i++) {
					this.pixels[index++] = this.color;
				}
			}
		}
	}

	/**
	 * Draws the two horizontal edges at full width and the two vertical edges shortened by two
	 * rows, so no corner is covered twice, which matters when fillRect is blending. Example:
	 * drawRect(10, 10, 5, 3) fills column 10 row 11, row 10 columns 10..14, column 14 row 11 and
	 * row 12 columns 10..14.
	 */
	public final void drawRect(int x, int y, int width, int height) {
		this.fillRect(x, y + 1, 1, height - 2);
		this.fillRect(x, y, width, 1);
		this.fillRect(x + width - 1, y + 1, 1, height - 2);
		this.fillRect(x, y + height - 1, width, 1);
	}

	/**
	 * Traces an ellipse outline centred on cx, cy with half-axes of half the given sizes, made
	 * positive if negative. It starts at the left and right ends of the centre row and walks both
	 * x positions inward while moving y outward, plotting four mirrored points per step. Each
	 * drawLine from x to x + 1 sets two pixels. A width under 2 gives ax 0, so only the two
	 * centre-row points are drawn.
	 */
	public final void drawEllipse(int cx, int cy, int width, int height) {
		final int halfW = width / 2, halfH = height / 2;
		int ax = halfW < 0 ? -halfW : halfW, ay = halfH < 0 ? -halfH : halfH;
		this.drawLine(cx - ax, cy, cx - ax + 1, cy);
		this.drawLine(cx + ax, cy, cx + ax + 1, cy);
		int left = cx - ax, lowerY = cy, right = cx + ax, upperY = cy;
		final int axSquared = ax * ax, aySquared = ay * ay;
		final int twoAxSquared = axSquared << 1, twoAySquared = aySquared << 1;
		// Midpoint error term: a positive error asks for a row step, then a non-positive one asks
		// for a column step, and both can happen in one pass. The loop ends after exactly ax
		// column steps. With height under 2, aySquared is 0, so the error stays 0, and the outline
		// is the horizontal centre run.
		int error = ax * aySquared, 
		errorStepX = error << 1, errorStepY = 0, stepsLeft = ax;
		while (stepsLeft > 0) {
			if (error > 0) {
				++lowerY;
				--upperY;
				error -= (errorStepY += twoAxSquared);
			}
			if (error <= 0) {
				--stepsLeft;
				++left;
				--right;
				error += (errorStepX -= twoAySquared);
			}
			this.drawLine(left, lowerY, left + 1, lowerY);
			this.drawLine(left, upperY, left + 1, upperY);
			this.drawLine(right, lowerY, right + 1, lowerY);
			this.drawLine(right, upperY, right + 1, upperY);
		}
	}

	/**
	 * Filled version of the same midpoint walk: instead of four points it draws the full
	 * horizontal span between left and right on the row above and the row below the centre. The
	 * spans narrow as left and right move inward.
	 */
	public final void fillEllipse(int cx, int cy, int width, int height) {
		final int halfW = width / 2, halfH = height / 2;
		int ax = halfW < 0 ? -halfW : halfW, ay = halfH < 0 ? -halfH : halfH, left = cx - ax, right = cx + ax;
		int lowerY = cy, prevLowerY = cy, upperY = cy;

		final int axSquared = ax * ax, aySquared = ay * ay;
		final int twoAxSquared = axSquared << 1, twoAySquared = aySquared << 1;
		int error = ax * aySquared, 
		errorStepX = error << 1, errorStepY = 0, stepsLeft = ax;
		// drawLine sets both end pixels, so the centre row covers columns cx - ax through cx + ax
		// inclusive.
		this.drawLine(left, cy, left + (ax << 1), cy);
		while (stepsLeft > 0) {
			if (error > 0) {
				++lowerY;
				--upperY;
				error -= (errorStepY += twoAxSquared);
			}
			if (error <= 0) {
				--stepsLeft;
				++left;
				--right;
				error += (errorStepX -= twoAySquared);
			}
			// Only fill a pair of spans when the scanline changes
			if (prevLowerY != lowerY) {
				this.drawLine(left, lowerY, right, lowerY);
				this.drawLine(left, upperY, right, upperY);
				prevLowerY = lowerY;
			}
		}
	}

    /**
     * Angle is in half-degree units; Java's % keeps the sign of the dividend, so negatives are
     * wrapped by adding 720. Example: -10 reads entry 710.
     */
    private int sin(int angle) {
        int index = angle%720;
        if(index < 0)
        	return SIN_TABLE[index+720];
        return SIN_TABLE[index];
    }

    private int cos(int angle) {
        // Uses cos(a) = sin(90 degrees - a), and 90 degrees is 180 half-degree steps. Example:
        // angle 200 gives -20, which wraps to entry 700.
        angle = (180-angle)%720;
        if(angle < 0)
        	return SIN_TABLE[angle+720];
        return SIN_TABLE[angle];
    }

	/**
	 * Fills a pie slice by drawing four lines per half-degree step from around the arc point to
	 * around the centre, each offset by one pixel diagonally, so the spokes overlap into a solid
	 * sector. The rx and ry halves are multiplied by table values up to 65535, so radii must stay
	 * below about 32768 to avoid int overflow.
	 */
	public final void drawArc(int left, int top, int width, int height, int startAngle, int arcAngle) {
		 int rx = width/2, ry = height/2, cx = left+rx, cy = top+ry;
	        startAngle %= 360;
	        if(startAngle < 0) {
	            startAngle += 360;
	        }
	        // Angles are doubled into half-degree units, and the sweep is capped at a full turn.
	        // Example: startAngle -90 becomes 270 and theta starts at 540. The loop test includes
	        // its end value, so arcAngle 90 takes 181 steps, and a sweep of 0 or less still draws
	        // once.
	        int theta = startAngle << 1, arc = arcAngle>360?360:arcAngle;
	        arc <<= 1;
	        // Shifting right by 16 drops the fixed-point fraction. j is subtracted from cy because
	        // screen rows grow downward, so increasing angles turn counter-clockwise on screen.
	        int i = (rx*cos(theta))>>16;
	        int j = (ry*sin(theta))>>16;
	        do {
	            this.drawLine(cx+i+1, cy-j+1, cx+1, cy+1);
	            this.drawLine(cx+i+1, cy-j-1, cx+1, cy-1);
	            this.drawLine(cx+i-1, cy-j-1, cx-1, cy-1);
	            this.drawLine(cx+i-1, cy-j+1, cx-1, cy+1);
	            theta++;
	            i = (rx*cos(theta))>>16;
	            j = (ry*sin(theta))>>16;
	        } while(theta <= arc+(startAngle << 1));
	}

    /**
     * Same half-degree sweep as drawArc, but only the single point on the curve is set each step,
     * written straight into the buffer with no blending.
     */
    public final void plotArc(int left, int top, int width, int height, int startAngle, int arcAngle) {
        int rx = width/2, ry = height/2, cx = left+rx, cy = top+ry;
        startAngle %= 360;
        if(startAngle < 0) {
            startAngle += 360;
        }
        int theta = startAngle << 1, arc = arcAngle>360?360:arcAngle;
        arc <<= 1;
        int i = (rx*cos(theta))>>16;
        int j = (ry*sin(theta))>>16;
        do {
            // The point's column and row are tested against the buffer size only; the clip
            // rectangle is not consulted here.
            if(cx+i >= 0 && this.width > cx+i && (cy-j) > 0 && this.height > cy-j) {
                this.pixels[(cy-j)*this.width+cx+i] = this.color;
            }
            theta++;
            i = (rx*cos(theta))>>16;
            j = (ry*sin(theta))>>16;
        } while(theta <= arc+(startAngle << 1));

    }

	/**
	 * Bresenham line that plots both end points. Example: drawLine(0, 0, 3, 1) has dx2 6, dy2 2
	 * and a starting error of -1, and it sets (0,0), (1,0), (2,1), (3,1). A zero-length line sets
	 * only its start pixel.
	 */
	public final void drawLine(int x1, int y1, int x2, int y2) {
		if ((x1 < this.clipLeft && x2 < this.clipLeft) || (y1 < this.clipTop && y2 < this.clipTop) ||
				(x1 >= this.clipRight && x2 >= this.clipRight) || (y1 >= this.clipBottom && y2 >= this.clipBottom)) {
			if (x1 >= this.clipLeft && x1 <= this.clipRight && y1 >= this.clipTop && y1 <= this.clipBottom) {
				return;
			}
		}
		int yStep;
		int deltaY = y2 - y1;
		int deltaX = x2 - x1;
		int xStep;
		int deltaXAbs;
		int rowStep;
		int deltaYAbs;
		// The signs of the deltas pick the step direction; rowStep lets offset move a whole row at
		// a time in step with y1.
		if (deltaY < 0) {
			deltaYAbs = -deltaY;
			rowStep = -this.width;
			yStep = -1;
		} else {
			deltaYAbs = deltaY;
			rowStep = this.width;
			yStep = 1;
		}
		if (deltaX < 0) {
			deltaXAbs = -deltaX;
			xStep = -1;
		} else {
			deltaXAbs = deltaX;
			xStep = 1;
		}
		int dy2 = deltaYAbs << 1;
		int dx2 = deltaXAbs << 1;
		// offset is also advanced by steps outside the buffer, but each write is gated on x1 and
		// y1, so an off-screen point can never wrap into a neighbouring row.
		int offset = y1 * this.width + x1;
		// The start pixel is only checked against the buffer, not the clip
		if (x1 >= 0 && y1 >= 0 && x1 < this.width && y1 < this.height) {
			this.pixels[offset] = this.color;
		}
		// The axis with the larger delta is the one stepped every pass, and the loop ends when
		// that coordinate reaches its end point. The other axis steps whenever the error is not
		// negative.
		if (dx2 > dy2) {
			int error = dy2 - (dx2 >> 1);
			while (x1 != x2) {
				if (error >= 0) {
					offset += rowStep;
					y1 += yStep;
					error -= dx2;
				}
				offset += xStep;
				x1 += xStep;
				error += dy2;
				// Pixels after the start are tested against both the buffer and the clip rectangle
				// before being written.
				if ((x1 >= 0 && y1 >= 0 && x1 < this.width && y1 < this.height && x1 >= this.clipLeft
						&& x1 <= this.clipRight && y1 >= this.clipTop && y1 <= this.clipBottom)) {
					this.pixels[offset] = this.color;
				}
			}
		} else {
			int error = dx2 - (dy2 >> 1);
			while (y1 != y2) {
				if (error >= 0) {
					offset += xStep;
					x1 += xStep;
					error -= dy2;
				}
				offset += rowStep;
				y1 += yStep;
				error += dx2;
				if ((x1 >= 0 && y1 >= 0 && x1 < this.width && y1 < this.height && x1 >= this.clipLeft
						&& x1 <= this.clipRight && y1 >= this.clipTop && y1 <= this.clipBottom)) {
					this.pixels[offset] = this.color;
				}
			}
		}
	}

	/**
	 * Copies the whole of src into this canvas with its top-left at x, y, without blending.
	 * Overhanging left or top parts advance the source origin by the same amount. Example: a 10x10
	 * source at x = -4 with clipLeft 0 copies source columns 4..9 into columns 0..5.
	 */
	public final void blit(PixelCanvas src, int x, int y) {
		int srcX = 0;
		int srcY = 0;
		int copyWidth = src.width;
		int copyHeight = src.height;
		int dstX = x;
		int dstY = y;
		if (dstX < this.clipLeft) {
			copyWidth -= this.clipLeft - dstX;
			srcX += this.clipLeft - dstX;
			dstX = this.clipLeft;
		}
		if (dstY < this.clipTop) {
			copyHeight -= this.clipTop - dstY;
			srcY += this.clipTop - dstY;
			dstY = this.clipTop;
		}
		// Right and bottom trims cut only the copy size; the source origin is unchanged.
		if (dstX + copyWidth > this.clipRight) {
			copyWidth = this.clipRight - dstX;
		}
		if (dstY + copyHeight > this.clipBottom) {
			copyHeight = this.clipBottom - dstY;
		}
		if (srcX < 0) {
			copyWidth += srcX;
			dstX -= srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			copyHeight += srcY;
			dstY -= srcY;
			srcY = 0;
		}
		// Keeps the copy inside the source buffer as well.
		if (srcX + copyWidth > src.width) {
			copyWidth = src.width - srcX;
		}
		if (srcY + copyHeight > src.height) {
			copyHeight = src.height - srcY;
		}
		// A negative or zero size after all trims means the source lies outside the clip, so
		// nothing is written.
		if (copyWidth > 0 && copyHeight > 0) {
			int srcAddr, dstAddr;
			for (int i = 0; i < copyHeight; ++i) {
				srcAddr = srcX + (srcY + i) * src.width;
				dstAddr = dstX + (dstY + i) * this.width;
				for (int j = 0; j < copyWidth; ++j) {
					this.pixels[dstAddr++] = src.pixels[srcAddr++];
				}
			}
		}
	}
}
