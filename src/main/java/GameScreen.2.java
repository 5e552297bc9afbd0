/*
 * Loads a track's data from packed resource streams into static fields that the rest of the game
 * reads. loadVehicle fills a Vehicle from one entry of resource "/12". loadTrack parses one entry
 * of "/2" in a fixed field order into colours, lane geometry, scenery, objects, zones, decorations
 * and per-segment tables, taking one variant's extra decorations and skipping earlier sections.
 * setupScenery then uses the scenery tables in two passes: the first marks which layers are needed
 * and the second places them. createWidget and loadWidget build widgets from numbered resources,
 * and every reader depends on each read or skip matching the stored layout byte for byte.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// Game canvas. Loads vehicle and track data from the resource streams and builds the scenery layers.
public final class GameScreen extends FullCanvas implements Runnable {
    private static int[][] valueRows;
    private static byte[] configBytes;
    private static boolean ready;
    static int levelIndex;
    static int gameMode;
    /**
     * Indexed by the layer numbers stored in sceneryPairs and sceneryLinks; setupScenery reaches
     * entries through the link numbers.
     */
    static Widget[] sceneryLayers;
    private static Widget[] widgets;
    private static byte[][] imageData;
    /**
     * Sized scenery count plus 6 by loadTrack; scenery item i uses slot i + 6.
     */
    private static Image[][] images;
    /**
     * A single row of 560 entries mapping a code to its position in codeOrder, filled by
     * buildCodeTable.
     */
    private static short[][] codeTable;
    private static short[][] codeHeader;
    private static int[] trackParams;
    private static int startSegment;
    private static int finishSegment;
    private static int skyTopColor;
    private static int skyBottomColor;
    private static int groundColor;
    private static int roadColor;
    private static int lineColor;
    private static int horizonHeight;
    private static int edgeColor;
    private static int stripeColor;
    static int roadHalfWidth;
    static int roadDepth;
    private static int laneColor;
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    private static int activeLaneCount;
    /**
     * Bit n set means lane n counts toward activeLaneCount; only four bits are kept, so lanes 4 to
     * 6 are never counted.
     */
    private static int laneMask;
    static int segmentCount;
    /**
     * Curve and slope per segment, decoded from 5-bit signed fields as (angle << 11) / 360.
     */
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentFlags;
    static int opponentCount;
    private static int objectCount;
    private static byte[] objectPartCounts;
    /**
     * Per object and part, slot 0 holds the part type (0 to 3) and the following slots hold its
     * three bytes or its four or six shorts.
     */
    private static short[][][] objectParts;
    static short[][] objectPoints;
    private static int zoneCount;
    private static int[] zonePositions;
    private static int[][] zoneColors;
    private static byte[] zoneTypes;
    /**
     * Two layer numbers per scenery item, or null when either stored byte was 255.
     */
    private static short[][] sceneryPairs;
    /**
     * Two stored layer numbers plus a third slot that starts at 0; null when either byte was 255.
     */
    static short[][] sceneryLinks;
    private static int[] sceneryPositions;
    static int[] scenerySides;
    private static int extraCount;
    /**
     * Filled only when the chosen variant has its own decorations: one entry per such decoration
     * with kind 0, its segment and its index into the merged decor arrays, while extraValues stays
     * zero.
     */
    static int[] extraKinds;
    private static int[] extraSegments;
    private static int[] extraIndices;
    private static int[] extraValues;
    private static int decorCount;
    static byte[] decorTypes;
    static short[] decorValues;
    /**
     * Hold the chosen variant's decorations from the variant header until the merge after the
     * segment table; set back to null once merged.
     */
    private static byte[] pendingDecorTypes;
    private static short[] pendingDecorSegments;
    private static short[] pendingDecorValues;
    /**
     * One stored short per segment; segments the variant overrides get 4096 plus an index into the
     * merged decor arrays.
     */
    static short[] segmentDecor;
    static byte[] segmentShades;
    private static int fogDistance;
    private static int fogStart;
    private static int fogEnd;
    private static int bandCount;
    private static int[] bandColors;
    private static short[] bandStarts;
    private static short[] bandEnds;
    private static int hudColor;
    private static int hudShadowColor;
    private static int hudTextColor;
    private static int hudBackColor;
    private static int[] viewDistances;
    private static int[] viewHeights;
    private static int[] viewOffsets;
    private static boolean hasOpponents;
    private static int[] codeOrder;
    /**
     * Filled by setupScenery(false) with every layer number that a scenery pair or link refers to.
     */
    private static boolean[] usedLayers;
    private static int trackId;

    /**
     * Reads vehicle entry index from resource "/12" into vehicle and returns the entry's second
     * byte, or -1 if reading fails before that byte. Any exception is swallowed, so a later
     * failure leaves the vehicle partly filled but still returns the byte already read.
     */
    private static int loadVehicle(int index, Vehicle vehicle) {
        int result = -1;
        try {
            ResourceStream.open("/12");
            ResourceStream.selectEntry(index);
            vehicle.init(0, 0, 0, 0);
            ResourceStream.skip(1);
            result = ResourceStream.readByte();
            vehicle.symmetric = ResourceStream.readByte() != 0;
            // Mass is kept in 12-bit fixed point: a stored 1200 becomes 1200 << 12 = 4915200.
            vehicle.mass = ResourceStream.readShort() << 12;
            // A short length prefix gives the size of the block that follows.
            vehicle.data = ResourceStream.readBlock(ResourceStream.readShort());
            for (int i = 0; i < 4; i++) {
                // For example 180 becomes (737280 * 10) / 36 = 204800, which is 50 << 12.
                int speed = ResourceStream.readShort();
                // km/h to m/s in 12-bit fixed point
                vehicle.topSpeeds[i] = (speed << 12) * 10 / 36;
            }
            // The third stored speed is read but replaced by the second, so slots 1 and 2 always
            // match.
            vehicle.topSpeeds[2] = vehicle.topSpeeds[1];
            int gearCount = ResourceStream.readByte();
            // Slot 0 is a fixed zero speed, so the speed for gear g sits at index g; a stored 100
            // becomes (409600 * 10) / 36 = 113777.
            vehicle.gearSpeeds = new int[gearCount + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < gearCount; i++) {
                int speed = ResourceStream.readShort();
                vehicle.gearSpeeds[i + 1] = (speed << 12) * 10 / 36;
            }
            vehicle.stats = new short[9];
            // Multiplication binds tighter than the shift, so this is byte * 40: a stored 5 gives
            // 200.
            int first = ResourceStream.readByte() * 10 << 2;
            vehicle.stats[0] = (short) first;
            int second = ResourceStream.readByte() * 10 << 2;
            vehicle.stats[1] = (short) second;
            // stats[2] is byte * 100 and is also copied to vehicle.power.
            vehicle.stats[2] = (short) (ResourceStream.readByte() * 100);
            vehicle.power = vehicle.stats[2];
            vehicle.stats[3] = (short) ResourceStream.readByte();
            vehicle.stats[4] = (short) (ResourceStream.readByte() * 10);
            vehicle.stats[5] = (short) (ResourceStream.readByte() * 10);
            vehicle.stats[6] = (short) ResourceStream.readByte();
            vehicle.stats[7] = (short) ResourceStream.readByte();
            vehicle.stats[8] = (short) ResourceStream.readByte();
            int parts = ResourceStream.readByte();
            if (vehicle.id == 0) {
                // only the player's vehicle keeps its part tables
                Vehicle.partCount = parts;
                // Each part owns six consecutive slots in every table; the stream holds six partXs
                // bytes and then six partYs bytes per part.
                Vehicle.partXs = new byte[parts * 6];
                Vehicle.partYs = new byte[Vehicle.partCount * 6];
                Vehicle.partTypes = new byte[Vehicle.partCount * 6];
                Vehicle.partModes = new byte[Vehicle.partCount * 6];
                for (int i = 0; i < Vehicle.partCount; i++) {
                    ResourceStream.read(Vehicle.partXs, i * 6, 6);
                    ResourceStream.read(Vehicle.partYs, i * 6, 6);
                }
                // A symmetric vehicle gets type 13 in the first six slots and keeps modes at zero.
                // Otherwise slots 0 to 11 are set one by one, which needs partCount of at least 2
                // so that slot 11 exists.
                if (vehicle.symmetric) {
                    for (int i = 0; i < 6; i++) {
                        Vehicle.partTypes[i] = 13;
                    }
                } else {
                    Vehicle.partTypes[0] = 13;
                    Vehicle.partModes[0] = 0;
                    Vehicle.partTypes[6] = 13;
                    Vehicle.partModes[6] = 0;
                    Vehicle.partTypes[1] = 13;
                    Vehicle.partModes[1] = 0;
                    Vehicle.partTypes[7] = 13;
                    Vehicle.partModes[7] = 0;
                    Vehicle.partTypes[2] = 13;
                    Vehicle.partModes[2] = 1;
                    Vehicle.partTypes[8] = 13;
                    Vehicle.partModes[8] = 0;
                    Vehicle.partTypes[3] = 13;
                    Vehicle.partModes[3] = 1;
                    Vehicle.partTypes[9] = 13;
                    Vehicle.partModes[9] = 1;
                    Vehicle.partTypes[4] = 13;
                    Vehicle.partModes[4] = 1;
                    Vehicle.partTypes[10] = 13;
                    Vehicle.partModes[10] = 1;
                    // Slot 5 is the only one given type 15; modes are 1 for slots 2, 3, 4, 9 and
                    // 10 and 0 elsewhere.
                    Vehicle.partTypes[5] = 15;
                    Vehicle.partModes[5] = 0;
                    Vehicle.partTypes[11] = 13;
                    Vehicle.partModes[11] = 0;
                }
            } else {
                // Other vehicles skip the 12 bytes per part they would have read, so 3 parts skip
                // 36 bytes.
                ResourceStream.skip(parts * 6 << 1);
            }
            ResourceStream.skip(4);
            vehicle.state = 4;
            ResourceStream.close();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Builds the inverse of codeOrder: codeTable[0][c] becomes the position at which code c
     * appears. codeOrder must be set first; if it is null or holds a code outside 0 to 559, the
     * catch returns with the header filled and the table only partly written.
     */
    private static void buildCodeTable() {
        codeTable = new short[1][560];
        codeHeader = new short[1][4];
        int table = 0;
        try {
            for (; table < 1; table++) {
                codeHeader[table][0] = -1;
                codeHeader[table][1] = 4;
                codeHeader[table][2] = 7;
                codeHeader[table][3] = 2;
                int length = codeOrder.length;
                // Codes absent from codeOrder read as 0, the same value as the code at position 0.
                for (int i = 0; i < codeTable[table].length; i++) {
                    codeTable[table][i] = 0;
                }
                // Example: codeOrder {3, 0} gives codeTable[0][3] = 0 and codeTable[0][0] = 1. A
                // duplicate code keeps its last position, and the byte cast turns positions above
                // 127 negative.
                for (int i = 0; i < length; i++) {
                    codeTable[table][codeOrder[i]] = (byte) i;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Parses track entry trackIndex of resource "/2" strictly in stored order; variant picks which
     * variant header supplies the skipped-section count and the extra decorations. Any exception
     * ends the load silently and leaves the static fields as far as they were written.
     */
    private static void loadTrack(int trackIndex, int variant) {
        int skippedSections = 0;
        try {
            ResourceStream.open("/2");
            ResourceStream.selectEntry(trackIndex);
            int variantCount = ResourceStream.readByte();
            // Every variant header is 14 bytes, then a count of 5-byte records, then a count of
            // 4-byte decoration entries. Only the chosen variant is kept; a variant number at or
            // past variantCount keeps nothing and leaves skippedSections at 0.
            for (int v = 0; v < variantCount; v++) {
                if (v == variant) {
                    ResourceStream.skip(7);
                    skippedSections = ResourceStream.readByte();
                    ResourceStream.skip(6);
                } else {
                    ResourceStream.skip(14);
                }
                ResourceStream.skip(ResourceStream.readByte() * 5);
                int entries = ResourceStream.readShort();
                if (v == variant && entries > 0) {
                    pendingDecorTypes = new byte[entries];
                    pendingDecorSegments = new short[entries];
                    pendingDecorValues = new short[entries];
                    for (int k = 0; k < entries; k++) {
                        pendingDecorTypes[k] = (byte) ResourceStream.readByte();
                        pendingDecorSegments[k] = (short) ResourceStream.readByte();
                        pendingDecorValues[k] = (short) ResourceStream.readShort();
                    }
                } else {
                    ResourceStream.skip(entries << 2);
                }
            }
            // colors are stored as three RGB bytes
            (trackParams = new int[7])[0] = ResourceStream.readByte();
            startSegment = ResourceStream.readByte();
            finishSegment = ResourceStream.readByte();
            // Java evaluates operands left to right, so the first byte read is the red channel;
            // bytes 10, 20 and 30 give 0xFF0A141E.
            skyTopColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            skyBottomColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            groundColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            roadColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            lineColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            horizonHeight = ResourceStream.readShort();
            // trackParams[1] is not filled here and stays 0.
            trackParams[2] = ResourceStream.readByte();
            trackParams[3] = ResourceStream.readByte();
            trackParams[4] = ResourceStream.readShort();
            trackParams[5] = ResourceStream.readShort();
            trackParams[6] = ResourceStream.readShort();
            edgeColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            stripeColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            // These bytes are read only to move past fields this loader does not keep.
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            roadHalfWidth = ResourceStream.readShort();
            roadDepth = ResourceStream.readShort();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            // lane count in bits 4-6, lane mask in the low nibble
            byte laneByte;
            laneCount = (byte) (((laneByte = (byte) ResourceStream.readByte()) & 0x70) >> 4);
            laneMask = (byte) (laneByte & 0xf);
            // Lanes split the full road width evenly and are centred on 0. Half width 300 with 3
            // lanes gives laneWidth 200 and firstLaneOffset -300 + 100 = -200, so the centres are
            // at -200, 0 and 200. A lane count of 0 throws on the division and ends the load.
            firstLaneOffset = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            // Counts the set mask bits among the first laneCount lanes: mask 0101 with 3 lanes
            // gives 2.
            for (int lane = 0; lane < laneCount; lane++) {
                if ((laneMask >> lane & 1) == 1) {
                    activeLaneCount++;
                }
            }
            laneColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readByte();
            ResourceStream.readShort();
            ResourceStream.readShort();
            ResourceStream.readShort();
            hudColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            hudShadowColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            hudTextColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            hudBackColor = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
            fogDistance = ResourceStream.readShort();
            ResourceStream.readByte();
            fogStart = ResourceStream.readByte();
            fogEnd = ResourceStream.readByte();
            // With no bands all three arrays are set to null rather than left empty.
            if ((bandCount = ResourceStream.readByte()) != 0) {
                bandColors = new int[bandCount];
                bandStarts = new short[bandCount];
                bandEnds = new short[bandCount];
                for (int band = 0; band < bandCount; band++) {
                    bandColors[band] = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
                    bandStarts[band] = (short) ResourceStream.readShort();
                    bandEnds[band] = (short) ResourceStream.readShort();
                }
            } else {
                bandColors = null;
                bandStarts = null;
                bandEnds = null;
            }
            int sceneryCount;
            // When the count is 0 the scenery arrays are not reassigned here, so they keep what an
            // earlier load left.
            if ((sceneryCount = ResourceStream.readShort()) > 0) {
                sceneryPositions = new int[sceneryCount];
                scenerySides = new int[sceneryCount];
                sceneryPairs = new short[sceneryCount][];
                sceneryLinks = new short[sceneryCount][];
                for (int item = 0; item < sceneryCount; item++) {
                    // 255 marks an absent entry
                    int rawPairFirst;
                    int pairFirst = (rawPairFirst = ResourceStream.readByte()) == 255 ? -1 : rawPairFirst;
                    int rawPairSecond;
                    int pairSecond = (rawPairSecond = ResourceStream.readByte()) == 255 ? -1 : rawPairSecond;
                    int rawLinkFirst;
                    int linkFirst = (rawLinkFirst = ResourceStream.readByte()) == 255 ? -1 : rawLinkFirst;
                    int rawLinkSecond;
                    int linkSecond = (rawLinkSecond = ResourceStream.readByte()) == 255 ? -1 : rawLinkSecond;
                    // A pair or link is stored only when both of its bytes are present; otherwise
                    // that entry stays null.
                    if (pairFirst >= 0 && pairSecond >= 0) {
                        sceneryPairs[item] = new short[2];
                        sceneryPairs[item][0] = (short) pairFirst;
                        sceneryPairs[item][1] = (short) pairSecond;
                    }
                    if (linkFirst >= 0 && linkSecond >= 0) {
                        sceneryLinks[item] = new short[3];
                        sceneryLinks[item][0] = (short) linkFirst;
                        sceneryLinks[item][1] = (short) linkSecond;
                        sceneryLinks[item][2] = 0;
                    }
                    sceneryPositions[item] = ResourceStream.readShort();
                    scenerySides[item] = ResourceStream.readShort();
                }
            }
            if ((objectCount = ResourceStream.readShort()) > 0) {
                objectPartCounts = new byte[objectCount];
                objectParts = new short[objectCount][][];
                objectPoints = new short[objectCount][];
                for (int obj = 0; obj < objectCount; obj++) {
                    int pointCount;
                    // Each point is two shorts, so a count of 3 reads six shorts.
                    if ((pointCount = ResourceStream.readByte()) > 0) {
                        objectPoints[obj] = new short[pointCount << 1];
                        for (int p = 0; p < objectPoints[obj].length; p++) {
                            objectPoints[obj][p] = (short) ResourceStream.readShort();
                        }
                    }
                    objectPartCounts[obj] = (byte) ResourceStream.readByte();
                    objectParts[obj] = new short[objectPartCounts[obj]][];
                    for (int part = 0; part < objectPartCounts[obj]; part++) {
                        byte partType;
                        // The type byte decides how many values follow: type 0 has three bytes,
                        // types 1 and 3 have four shorts, and type 2 has six shorts. Any other
                        // type reads nothing and leaves the part null.
                        if ((partType = (byte) ResourceStream.readByte()) == 0) {
                            objectParts[obj][part] = new short[4];
                            objectParts[obj][part][0] = (short) partType;
                            objectParts[obj][part][1] = (short) ResourceStream.readByte();
                            objectParts[obj][part][2] = (short) ResourceStream.readByte();
                            objectParts[obj][part][3] = (short) ResourceStream.readByte();
                        } else if (partType == 1) {
                            objectParts[obj][part] = new short[5];
                            objectParts[obj][part][0] = (short) partType;
                            objectParts[obj][part][1] = (short) ResourceStream.readShort();
                            objectParts[obj][part][2] = (short) ResourceStream.readShort();
                            objectParts[obj][part][3] = (short) ResourceStream.readShort();
                            objectParts[obj][part][4] = (short) ResourceStream.readShort();
                        } else if (partType == 2) {
                            objectParts[obj][part] = new short[7];
                            objectParts[obj][part][0] = (short) partType;
                            objectParts[obj][part][1] = (short) ResourceStream.readShort();
                            objectParts[obj][part][2] = (short) ResourceStream.readShort();
                            objectParts[obj][part][3] = (short) ResourceStream.readShort();
                            objectParts[obj][part][4] = (short) ResourceStream.readShort();
                            objectParts[obj][part][5] = (short) ResourceStream.readShort();
                            objectParts[obj][part][6] = (short) ResourceStream.readShort();
                        } else if (partType == 3) {
                            objectParts[obj][part] = new short[5];
                            objectParts[obj][part][0] = (short) partType;
                            objectParts[obj][part][1] = (short) ResourceStream.readShort();
                            objectParts[obj][part][2] = (short) ResourceStream.readShort();
                            objectParts[obj][part][3] = (short) ResourceStream.readShort();
                            objectParts[obj][part][4] = (short) ResourceStream.readShort();
                        }
                    }
                }
            }
            if ((zoneCount = ResourceStream.readShort()) > 0) {
                zonePositions = new int[zoneCount];
                zoneTypes = new byte[zoneCount];
                zoneColors = new int[zoneCount][2];
                for (int zone = 0; zone < zoneCount; zone++) {
                    zonePositions[zone] = ResourceStream.readShort();
                    zoneTypes[zone] = (byte) ResourceStream.readByte();
                    for (int k = 0; k < 2; k++) {
                        zoneColors[zone][k] = 0xff000000 | ResourceStream.readByte() << 16 | (ResourceStream.readByte() & 0xff) << 8 | ResourceStream.readByte() & 0xff;
                    }
                }
            }
            if ((decorCount = ResourceStream.readShort()) > 0) {
                decorTypes = new byte[decorCount];
                decorValues = new short[decorCount];
                for (int k = 0; k < decorCount; k++) {
                    decorTypes[k] = (byte) ResourceStream.readByte();
                    decorValues[k] = (short) ResourceStream.readShort();
                }
            }
            // Modes outside 0 to 4 leave opponentCount at its previous value.
            switch (gameMode) {
                case 0:
                    opponentCount = 7;
                    break;
                case 1:
                case 2:
                    opponentCount = 0;
                    break;
                case 3:
                    opponentCount = trackId == 6 ? 1 : 0;
                    break;
                case 4:
                    opponentCount = 1;
                    break;
                default:
                    break;
            }
            hasOpponents = opponentCount > 0;
            // There is one slot per opponent plus one more; the last slot is allocated but left
            // all zeros.
            Vehicle.slotParams = new int[opponentCount + 1][];
            for (int slot = 0; slot < opponentCount + 1; slot++) {
                Vehicle.slotParams[slot] = new int[3];
            }
            for (int slot = 0; slot < opponentCount; slot++) {
                if (slot < 3) {
                    // The first three opponents get 30 * scale >> 7 and the rest get 20 * scale >>
                    // 7; with scale 256 that is 60 and 40.
                    Vehicle.slotParams[slot][1] = 30 * Vehicle.scale >> 7;
                } else {
                    Vehicle.slotParams[slot][1] = 20 * Vehicle.scale >> 7;
                }
                Vehicle.slotParams[slot][0] = Vehicle.slotParams[slot][1];
                Vehicle.slotParams[slot][2] = slot;
            }
            ResourceStream.readByte();
            // Each skipped section is a segment count followed by 5 bytes per segment. This
            // matches the curve short, decor short and shade byte read below for the used section.
            // segmentCount holds these counts only until it is overwritten.
            for (int section = 0; section < skippedSections; section++) {
                ResourceStream.skip((segmentCount = ResourceStream.readShort()) * 5);
            }
            segmentCurves = new int[segmentCount = ResourceStream.readShort()];
            segmentSlopes = new int[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                // two signed 5-bit angles and 6 bits of flags
                int packed;
                int curve;
                // Bits 11 to 15 hold the curve, bits 6 to 10 the slope and bits 0 to 5 the flags,
                // and each 5-bit value is sign-extended to -16..15. Packed 12165 gives curve 5,
                // slope 30 - 32 = -2 and flags 5.
                if ((curve = (packed = ResourceStream.readShort()) >> 11 & 0x1f) > 15) {
                    curve -= 32;
                }
                // Integer division truncates toward zero: curve 5 gives 10240 / 360 = 28 and curve
                // -3 gives -17.
                segmentCurves[seg] = (curve << 11) / 360;
                int slope;
                if ((slope = packed >> 6 & 0x1f) > 15) {
                    slope -= 32;
                }
                segmentSlopes[seg] = (slope << 11) / 360;
                segmentFlags[seg] = (byte) (packed & 0x3f);
            }
            segmentDecor = new short[segmentCount];
            extraCount = 0;
            // Scratch arrays are sized per segment and then trimmed to extraCount below.
            int[] kinds = new int[segmentCount];
            int[] segments = new int[segmentCount];
            int[] indices = new int[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                short value = (short) ResourceStream.readShort();
                segmentDecor[seg] = value;
            }
            if (pendingDecorTypes != null) {
                // append the variant's own decorations after the shared ones
                byte[] mergedTypes = new byte[decorTypes.length + pendingDecorTypes.length];
                short[] mergedValues = new short[decorValues.length + pendingDecorValues.length];
                System.arraycopy(decorTypes, 0, mergedTypes, 0, decorTypes.length);
                System.arraycopy(pendingDecorTypes, 0, mergedTypes, decorTypes.length, pendingDecorTypes.length);
                System.arraycopy(decorValues, 0, mergedValues, 0, decorValues.length);
                System.arraycopy(pendingDecorValues, 0, mergedValues, decorValues.length, pendingDecorValues.length);
                for (int k = 0; k < pendingDecorTypes.length; k++) {
                    short seg = pendingDecorSegments[k];
                    // The merged index puts each variant decoration after all shared ones, with
                    // 4096 added on top. With 10 shared entries, pending entry 2 gives 4108, and &
                    // 0x7ff recovers index 12. A later entry for the same segment overwrites an
                    // earlier one.
                    segmentDecor[seg] = (short) (4096 + decorTypes.length + k);
                    kinds[extraCount] = 0;
                    segments[extraCount] = seg;
                    indices[extraCount] = segmentDecor[seg] & 0x7ff;
                    extraCount++;
                }
                extraKinds = new int[extraCount];
                extraSegments = new int[extraCount];
                extraIndices = new int[extraCount];
                extraValues = new int[extraCount];
                for (int k = 0; k < extraCount; k++) {
                    extraKinds[k] = kinds[k];
                    extraSegments[k] = segments[k];
                    extraIndices[k] = indices[k];
                }
                decorTypes = mergedTypes;
                decorValues = mergedValues;
                // The merge runs whenever the pending arrays are non-null, so clearing them keeps
                // a later load whose variant has no decorations from merging these again.
                pendingDecorTypes = null;
                pendingDecorSegments = null;
                pendingDecorValues = null;
            }
            segmentShades = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentShades[seg] = (byte) ResourceStream.readByte();
            }
            // Six slots come before the scenery items, matching the i + 6 slot that setupScenery
            // uses when placing.
            images = new Image[sceneryCount + 6][];
            imageData = new byte[sceneryCount + 6][];
            (viewDistances = new int[4])[0] = 280;
            viewDistances[1] = 280;
            viewDistances[2] = 260;
            viewDistances[3] = 250;
            (viewHeights = new int[4])[0] = 128;
            viewHeights[1] = 128;
            viewHeights[2] = 120;
            viewHeights[3] = 115;
            (viewOffsets = new int[4])[0] = 0;
            viewOffsets[1] = 0;
            viewOffsets[2] = 10;
            viewOffsets[3] = 20;
            ResourceStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With place false, marks in usedLayers every layer number a scenery pair or link refers to.
     * With place true, places each paired item and then resets the first part of each linked layer
     * that has images. usedLayers, or when placing the linked entries of sceneryLayers, must
     * already be set, because nothing here catches exceptions.
     */
    private static void setupScenery(boolean place) {
        for (int i = 0; i < sceneryPairs.length; i++) {
            if (sceneryPairs[i] != null) {
                short first = sceneryPairs[i][0];
                short second = sceneryPairs[i][1];
                if (place) {
                    // Items whose first layer is 5 are never placed, though the marking pass still
                    // counts layer 5 as used.
                    if (first == 5) {
                        continue;
                    }
                    // The slot i + 6 matches the six leading slots of the image arrays sized in
                    // loadTrack.
                    placeScenery(i + 6, first, second, 3);
                } else {
                    usedLayers[first] = true;
                }
                short linked;
                // Link layers are only marked in this loop; placing for links happens in the
                // second loop.
                if (sceneryLinks[i] != null && (linked = sceneryLinks[i][0]) >= 0 && !place) {
                    usedLayers[linked] = true;
                }
            }
        }
        if (place) {
            for (int i = 0; i < sceneryPairs.length; i++) {
                Widget layer;
                // Link entries exist only when both bytes were present, so sceneryLinks[i][0] is
                // never negative here.
                if (sceneryLinks[i] != null && (layer = sceneryLayers[sceneryLinks[i][0]]).images != null) {
                    layer.setPart(0, 0, -1, -1);
                    layer.refresh();
                }
            }
        }
    }

    // Mixes two colours channel by channel; alpha runs from 0 (background) to 256 (color).
    private static int blendColor(int color, int background, int alpha) {
        // mask walks through red, green and blue as 0xFF0000, 0xFF00 and 0xFF, and 0 ends the
        // loop. The result starts fully opaque, so the inputs' alpha bytes matter only on the
        // early returns.
        int mask = 16711680;
        int result = -16777216;
        if (alpha <= 0) {
            return background;
        }
        if (alpha >= 256) {
            return color;
        }
        for (; mask > 0; mask >>= 8) {
            // The red product can exceed Integer.MAX_VALUE, but the wrap changes only bits above
            // 23, which & mask drops. Red 0xFF0000 over blue 0x0000FF at alpha 128 gives red 0x7F
            // and blue 0x7F, so the result is 0xFF7F007F.
            result |= (color & mask) * alpha + (background & mask) * (256 - alpha) >> 8 & mask;
        }
        return result;
    }

    /**
     * Loads resource index into a new widget. With reset, every part is set to (0, -1, -1) and the
     * widget is refreshed once after all the parts.
     */
    private static Widget createWidget(int index, boolean reset) {
        Widget widget;
        (widget = new Widget()).load(ResourceStream.loadResource(index), 0);
        if (reset) {
            for (int i = 0; i < widget.partCount; i++) {
                widget.setPart(i, 0, -1, -1);
            }
            widget.refresh();
        }
        return widget;
    }

    /**
     * Stores the widget in widgets at the same index as its resource, so widgets must be long
     * enough for that index.
     */
    private static void loadWidget(int index, boolean reset) {
        widgets[index] = createWidget(index, reset);
    }
}
