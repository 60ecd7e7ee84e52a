import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵表：负责精灵数据加载、像素解码（RLE/位索引）、逐帧图像缓存、图像构建（PNG）、所有绘制与文字渲染。
 */
public final class SpriteSheet {

    // ========== 像素编码类型常量 ==========
    private static final short ENC_RLE  = 0x64f0;         // 简单 RLE
    private static final short ENC_RLE2 = 0x27f1;         // 改进 RLE（8bit 支持）
    private static final short ENC_PAL4 = 0x1600;         // 4位索引
    private static final short ENC_PAL2 = 0x0400;         // 2位索引
    private static final short ENC_PAL1 = 0x0200;         // 1位（单色）
    private static final short ENC_BMP  = 0x5602;         // 原始字节（不压缩）

    // ========== 实例变量（像素格式精灵表数据）==========
    // 帧与片段数据
    public int  frameCount;         // 精灵帧数量
    public byte[] frameWidths;      // 帧宽度数组
    public byte[] frameHeights;     // 帧高度数组
    public byte[] groupCounts;      // 每个精灵组（动画/状态）包含的片段数
    public short[] groupStarts;     // 每组片段起始索引（指向 pieces 数组）
    public byte[] anchors;          // 每组锚点数据（x, y, 宽, 高）
    public byte[] pieces;           // 片段数据：[帧索引, x偏移, y偏移, 标志]
    public byte[] regionTypes;      // “区域类型”索引
    public short[] regionStarts;    // 区域类型在 regionData 中的起始位置
    public byte[] regionData;       // 区域数据，每项 5 字节：[组索引低位, 标志, x偏移, y偏移, 翻转及索引高位]
    public int[][] indexMaps;       // 帧索引映射表
    public int activeMap;           // 当前激活的映射表索引（-1 为未启用）
    public int indexMask;           // 颜色索引掩码（当 encoding == -1 时使用）

    // 调色板与像素
    public int[][] palettes;        // 调色板数组
    public int groupCount;          // 调色板组数量
    public int currentGroup;        // 当前使用的调色板组索引
    public short encoding;          // 像素编码类型（ENC_RLE 等）
    public int runMask;             // RLE 值掩码
    public int runShift;            // RLE 游程位移
    public byte[] pixelData;        // 所有帧的像素数据拼接
    public int[] pixelOffsets;      // 每帧像素数据起始偏移量

    // 图像缓存（四种镜像状态）
    public Image[][] plainImages;    // 无镜像
    public Image[][] mirrorXImages;  // 水平镜像
    public Image[][] mirrorYImages;  // 垂直镜像
    public Image[][] mirrorXYImages; // 水平+垂直镜像

    // PNG 编码后的调色板数据（每个组一份，避免重复编码）
    public byte[][] encodedPngs;     // 索引为调色板组索引，值为对应的 PNG 调色板块数据

    // 镜像掩码状态
    public boolean useMirrorMasks = false; // 是否按镜像掩码预建图像
    public byte[] mirrorMasks;             // 每帧所需的镜像变体位掩码
    public byte mirrorBase = 0;            // 每帧都构建的镜像变体位
    public byte mirrorMaskMode = -1;       // 借用其他帧镜像掩码的特殊帧模式（-1 为未设置）

    // 文字渲染状态变量
    public static int[] lineBreaks = new int[100];   // 自动折行换行位置数组
    public static int lineStart = -1;                // 行起始索引（-1 表示整行）
    public static int lineEnd = -1;                  // 行结束索引（-1 表示整行）
    public static int lineWidth;                     // 行宽度
    public static int lineHeight;                    // 行高
    public static int clipMinIndex = -1;             // 文字绘制裁剪起始索引
    public static int clipMaxIndex = -1;             // 文字绘制裁剪结束索引
    public static byte[] charMap;                    // 字符到字形片段索引的映射
    public int lineSpacing;                          // 行间距
    public static int[] globalFlags = new int[1];    // 全局标志

    // ========== PNG 构建相关静态字段 ==========
    public static final byte[] pngTemplate = {
        // PNG 文件模板（块名、颜色类型 3 的索引彩色、8 位深度、文件签名与 IEND 块）
        73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83,
        73, 68, 65, 84, 73, 69, 78, 68, 8, 3, 0, 0, 0,
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0,
        73, 69, 78, 68, -82, 66, 96, -126
    };

    public static byte[] pngBuffer = new byte[2584]; // 临时 PNG 构建缓冲区
    public static int outPos;            // 当前写入位置
    public static int chunkStart;        // 当前 chunk 起始位置
    public static int lastWidth, lastHeight; // 上一次构建的图像尺寸
    public static int lastDataLength;    // 上一次调色板数据长度
    public static int[] crcTable = null; // CRC 校验表
    public static int[] lastPalette;     // 上一次使用的调色板引用

    // 像素解码缓冲区（通用）
    public static byte[] decodeBuffer = new byte[2048];

    // ========== 帧数据加载与初始化 ==========

    /**
     * 从二进制数据中加载精灵帧数据，并初始化所有相关结构。
     */
    public final void loadFrames(byte[] data, int offset) {
        System.gc();
        offset += 6;
        // 读取帧数量
        frameCount = BinaryReader.readShort(data, offset);
        offset += 2;
        // 读取帧尺寸数组
        if (frameCount > 0) {
            frameWidths = new byte[frameCount];
            frameHeights = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameWidths[i] = data[offset++];
                frameHeights[i] = data[offset++];
            }
        }
        // 读取片段数据（pieces）
        short groupLen = BinaryReader.readShort(data, offset);
        offset += 2;
        if (groupLen > 0) {
            pieces = new byte[groupLen << 2];
            System.arraycopy(data, offset, pieces, 0, pieces.length);
            offset += pieces.length;
        }
        // 读取组数据（组大小、起始索引、锚点）
        int groupNum = BinaryReader.readShort(data, offset);
        offset += 2;
        if (groupNum > 0) {
            groupCounts = new byte[groupNum];
            groupStarts = new short[groupNum];
            for (int i = 0; i < groupNum; i++) {
                groupCounts[i] = data[offset++];
                offset++;
                groupStarts[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
            int anchorLen = groupNum << 2;
            anchors = new byte[anchorLen];
            for (int i = 0; i < anchorLen; i++) {
                anchors[i] = data[offset++];
            }
        }
        // 根据 pieces 构建镜像掩码
        if (useMirrorMasks) {
            if (mirrorMasks == null) {
                mirrorMasks = new byte[frameCount + 1];
            }
            for (int i = 0; i < this.pieces.length >> 2; i++) {
                mirrorMasks[this.pieces[i << 2]] |= 3 & this.pieces[(i << 2) + 3] | this.mirrorBase;
            }
        }
        // 读取区域数据
        int regionCount = BinaryReader.readShort(data, offset);
        offset += 2;
        if (regionCount > 0) {
            regionData = new byte[regionCount * 5];
            System.arraycopy(data, offset, regionData, 0, regionData.length);
            offset += regionData.length;
        }
        // 读取区域类型
        int regionTypeCount = BinaryReader.readShort(data, offset);
        offset += 2;
        if (regionTypeCount > 0) {
            regionTypes = new byte[regionTypeCount];
            regionStarts = new short[regionTypeCount];
            for (int i = 0; i < regionTypeCount; i++) {
                regionTypes[i] = data[offset++];
                offset++;
                regionStarts[i] = BinaryReader.readShort(data, offset);
                offset += 2;
            }
        }
        if (frameCount <= 0) {
            System.gc();
            return;
        }
        // 读取调色板格式和大小
        int palFormat = BinaryReader.readShort(data, offset);
        offset += 2;
        groupCount = data[offset++] & 255;    // 组数
        int paletteSize = data[offset++] & 255;    // 每组调色板大小
        palettes = new int[8][];       // 预留 8 组（实际由 groupCount 决定）
        for (int group = 0; group < groupCount; group++) {
            palettes[group] = new int[paletteSize];
            // 根据不同格式解析调色板
            switch (palFormat) {
                case -30584: // ARGB8888
                    for (int i = 0; i < paletteSize; i++) {
                        palettes[group][i] = BinaryReader.readInt(data, offset);
                        offset += 4;
                    }
                    break;
                case 17476: // ARGB4444 转 ARGB8888
                    for (int i = 0; i < paletteSize; i++) {
                        int packed = BinaryReader.readShort(data, offset);
                        offset += 2;
                        palettes[group][i] = ((packed & 0xf000) << 16) | ((packed & 0xf000) << 12)
                                | ((packed & 0xf00) << 12) | ((packed & 0xf00) << 8)
                                | ((packed & 0xf0) << 8)   | ((packed & 0xf0) << 4)
                                | ((packed & 0xf) << 4)    | (packed & 0xf);
                    }
                    break;
            }
        }
        // 读取像素编码类型
        encoding = BinaryReader.readShort(data, offset);
        offset += 2;
        if (encoding == -1) { // 计算颜色索引掩码
            paletteSize--;
            indexMask = 1;
            while (paletteSize != 0) {
                paletteSize >>= 1;
                indexMask <<= 1;
            }
            indexMask--;
        }
        if (encoding == ENC_RLE) { // RLE：掩码和位移
            paletteSize--;
            runMask = 1;
            runShift = 0;
            while (paletteSize != 0) {
                paletteSize >>= 1;
                runMask <<= 1;
                runShift++;
            }
            runMask--;
        }
        // 读取每帧像素数据（两步：计算偏移，然后复制）
        if (frameCount > 0) {
            pixelOffsets = new int[frameCount];
            int total = 0;
            int pos = offset;
            for (int frame = 0; frame < frameCount; frame++) {
                short len = BinaryReader.readShort(data, pos);
                pos += 2;
                pixelOffsets[frame] = total;
                pos += len;
                total += len;
            }
            pixelData = new byte[total];
            for (int frame = 0; frame < frameCount; frame++) {
                short len = BinaryReader.readShort(data, offset);
                offset += 2;
                System.arraycopy(data, offset, pixelData, pixelOffsets[frame], len);
                offset += len;
            }
        }
        // 初始化索引映射表
        indexMaps = new int[9][];
        activeMap = -1;
        System.gc();
        initCrcTable();
        // 预编码每个调色板为 PNG 调色板数据（避免重复编码）
        encodedPngs = new byte[groupCount][];
        for (int group = 0; group < groupCount; group++) {
            encodePalette(group);
        }
    }

    /**
     * 将调色板组编码为 PNG 的 PLTE（及 tRNS）块，存入 encodedPngs。
     */
    private void encodePalette(int group) {
        int[] pal = palettes[group];
        outPos = 0;
        writeChunk(4, pal.length * 3);
        int hasAlpha = 0;
        byte[] alphaChannel = new byte[pal.length];
        for (int ci = 0; ci < pal.length; ci++) {
            int color = pal[ci];
            pngBuffer[outPos++] = (byte)((color >> 16) & 0xff);
            pngBuffer[outPos++] = (byte)((color >> 8) & 0xff);
            pngBuffer[outPos++] = (byte)(color & 0xff);
            alphaChannel[ci] = (byte)(color >> 24);
            if (alphaChannel[ci] == 0) hasAlpha = 1;
        }
        writeInt(crc32(pngBuffer, chunkStart, outPos - chunkStart, 0));
        if (hasAlpha != 0) { // 写入 tRNS 块（透明通道）
            writeChunk(8, pal.length);
            System.arraycopy(alphaChannel, 0, pngBuffer, outPos, alphaChannel.length);
            outPos += alphaChannel.length;
            writeInt(crc32(pngBuffer, chunkStart, outPos - chunkStart, 0));
        }
        encodedPngs[group] = new byte[outPos];
        System.arraycopy(pngBuffer, 0, encodedPngs[group], 0, outPos);
        lastPalette = null; // 共享缓冲区已被覆盖，下次构建须重写文件头和调色板
    }

    /**
     * 从资源数据替换（或新增）调色板组：数据为 ARGB8888 颜色（每色 4 字节），
     * 重新编码该组的 PNG 调色板块。仍保留像素数据时丢弃该组已缓存的图像（由 drawFrame 按需重建）；
     * 像素数据已释放时保留旧图像，因为无法重建。
     */
    public final void loadPalette(int group, byte[] data) {
        if (data == null) return;
        palettes[group] = new int[data.length >> 2];
        for (int i = 0; i < palettes[group].length; i++) {
            palettes[group][i] = BinaryReader.readInt(data, i << 2);
        }
        if (group >= groupCount) groupCount = group + 1;
        if (group >= encodedPngs.length) {
            byte[][] grown = new byte[palettes.length][];
            System.arraycopy(encodedPngs, 0, grown, 0, encodedPngs.length);
            encodedPngs = grown;
        }
        encodePalette(group);
        if (pixelData == null) return;
        Image[][][] caches = {plainImages, mirrorXImages, mirrorYImages, mirrorXYImages};
        for (int i = 0; i < caches.length; i++) {
            if (caches[i] != null && group < caches[i].length) caches[i][group] = null;
        }
    }

    /**
     * 释放原始像素数据。
     */
    public final void clearPixelData() {
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }

    // ========== 图像构建 ==========

    /**
     * 为指定帧范围构建图像缓存，按镜像模式分组存储。
     * @return 构建后的图像数组（公共引用，非局部）
     */
    public final Image[][] buildImages(int group, int startFrame, int endFrame, int mirrorMode) {
        if (endFrame == -1) endFrame = frameCount - 1;
        if (mirrorMode == -1) mirrorMode = 0;
        int prevGroup = currentGroup;
        currentGroup = group;
        Image[][] result = null;
        // 逐帧解码像素（填充 decodeBuffer）
        for (int i = startFrame; i <= endFrame; i++) {
            decodePixels(i);
            for (int mirror = 0; mirror < 4; mirror++) {
                // 处理镜像掩码条件
                if (useMirrorMasks && mirrorMasks != null) {
                    mirrorMode = mirror & mirrorMasks[i];
                    if (mirrorMaskMode == 0) { // 模式 0 的特殊帧处理
                        if (i >= 109 && i <= 113) {
                            if (BinaryReader.currentLevel < 3) continue;
                            mirrorMode = mirror & mirrorMasks[i - 31];
                        }
                        if (i >= 114 && i <= 118) {
                            if (BinaryReader.currentLevel < 3) continue;
                            mirrorMode = mirror & mirrorMasks[i - 36];
                        }
                    } else if (mirrorMaskMode == 1) { // 模式 1 的特殊帧处理
                        if (i >= 88 && i <= 91) mirrorMode = mirror & mirrorMasks[i - 88];
                        if (i >= 92 && i <= 95) mirrorMode = mirror & mirrorMasks[i - 92];
                        if (i >= 96 && i <= 100) mirrorMode = mirror & mirrorMasks[i - 22];
                    }
                } else {
                    mirror = 4; // 不启用掩码，只循环一次
                }
                // 选择对应的图像数组
                if (mirrorMode == 1) { // 水平镜像
                    if (mirrorXImages == null) mirrorXImages = new Image[groupCount][];
                    if (mirrorXImages[currentGroup] == null) mirrorXImages[currentGroup] = new Image[frameCount];
                    result = mirrorXImages;
                } else if (mirrorMode == 2) { // 垂直镜像
                    if (mirrorYImages == null) mirrorYImages = new Image[groupCount][];
                    if (mirrorYImages[currentGroup] == null) mirrorYImages[currentGroup] = new Image[frameCount];
                    result = mirrorYImages;
                } else if (mirrorMode == -1 || (mirrorMode & 3) != 0) { // 水平+垂直镜像
                    if (mirrorXYImages == null) mirrorXYImages = new Image[groupCount][];
                    if (mirrorXYImages[currentGroup] == null) mirrorXYImages[currentGroup] = new Image[frameCount];
                    result = mirrorXYImages;
                } else { // 无镜像
                    if (mirror == 0 || mirror == 4) {
                        if (plainImages == null) plainImages = new Image[groupCount][];
                        if (plainImages[currentGroup] == null) plainImages[currentGroup] = new Image[frameCount];
                        result = plainImages;
                    } else {
                        continue; // 跳过其他掩码位
                    }
                }
                // 构建图像（如果尚未构建）
                if (result[currentGroup][i] == null) {
                    result[currentGroup][i] = createImage(palettes[currentGroup], decodeBuffer,
                        frameWidths[i] & 255, frameHeights[i] & 255, mirrorMode);
                }
            }
        }
        currentGroup = prevGroup;
        return result;
    }

    /**
     * 清除指定帧范围的图像缓存（释放内存）。
     */
    public final void clearImages(int group, int startFrame, int endFrame) {
        for (int i = startFrame; i <= endFrame; i++) {
            if (mirrorXImages != null && mirrorXImages[group][i] != null) mirrorXImages[group][i] = null;
            if (mirrorYImages != null && mirrorYImages[group][i] != null) mirrorYImages[group][i] = null;
            if (mirrorXYImages != null && mirrorXYImages[group][i] != null) mirrorXYImages[group][i] = null;
            if (plainImages != null && plainImages[group][i] != null) plainImages[group][i] = null;
        }
    }

    // ========== 区域数据辅助方法 ==========

    public final int getRegionFlag(int type, int index) {
        return regionData[(regionStarts[type] + index << 2) + (regionStarts[type] + index) + 1] & 0xff;
    }

    public final int getRegionType(int i) {
        return regionTypes[i] & 0xff;
    }

    // ========== 组数据辅助方法 ==========

    private int getGroupCount(int i) {
        return groupCounts[i] & 0xff;
    }

    // ========== 绘制方法（公开接口）==========

    /**
     * 填充区域对应的矩形。
     */
    public final void fillRegionQuad(int[] quad, int type, int index, int x, int y, int flipX, int offX, int offY) {
        int flip;
        int base = ((regionStarts[type] + index) * 5);
        int group = (regionData[base] & 255) | ((regionData[base + 4] & 192) << 2); // group (anchor) index
        if ((flipX & 32) != 0) { // bit 5
            if ((flipX & 1) != 0) { // bit correspond to 0
                offX += regionData[base + 2];
            } else {
                offX -= regionData[base + 2];
            }
            if ((flipX & 2) != 0) { // bit correspond to 1
                offY += regionData[base + 3];
            } else {
                offY -= regionData[base + 3];
            }
        }
        flip = flipX ^ (regionData[base + 4] & 15); // corrected mirror flags
        fillAnchorQuad(quad, group, x, y, flip, offX, offY);
    }

    /**
     * 根据组锚点填充矩形。
     */
    public final void fillAnchorQuad(int[] quad, int index, int realX, int realY, int flipX, int offX, int offY) {
        int pos = index << 2;
        byte anchorX = anchors[pos++];
        byte anchorY = anchors[pos++];
        int anchorW = anchors[pos++] & 255;
        int anchorH = anchors[pos] & 255;
        if ((flipX & 1) != 0) { // 如果水平翻转
            offX += anchorX + anchorW;
        } else {
            offX -= anchorX;
        }
        if ((flipX & 2) != 0) { // 如果垂直翻转
            offY += anchorY + anchorH;
        } else {
            offY -= anchorY;
        }
        quad[0] = realX - (offX << 8);
        quad[1] = realY - (offY << 8);
        quad[2] = quad[0] + (anchorW << 8);
        quad[3] = quad[1] + (anchorH << 8);
    }

    /**
     * 填充帧矩形
     */
    public final void fillFrameQuad(int[] quad, int frame, int x, int y) {
        quad[0] = x;
        quad[1] = y;
        quad[2] = x + ((frameWidths[frame] & 255) << 8);
        quad[3] = y + ((frameHeights[frame] & 255) << 8);
    }

    /**
     * 绘制单个区域（偏移按 11/16 缩放后绘制对应的组）
     */
    public final void drawRegion(Graphics graphics, int type, int index, int x, int y, int flipX, int offX, int offY) {
        int flip;
        int base = ((regionStarts[type] + index) * 5);
        int group = (regionData[base] & 255) | ((regionData[base + 4] & 192) << 2);
        if ((flipX & 32) != 0) {
            if ((flipX & 1) != 0) {
                offX += ((((regionData[base + 2] << 3) + (regionData[base + 2] << 1)) + regionData[base + 2]) >> 4);
            } else {
                offX -= ((((regionData[base + 2] << 3) + (regionData[base + 2] << 1)) + regionData[base + 2]) >> 4);
            }
            if ((flipX & 2) != 0) {
                offY += ((((regionData[base + 3] << 3) + (regionData[base + 3] << 1)) + regionData[base + 3]) >> 4);
            } else {
                offY -= ((((regionData[base + 3] << 3) + (regionData[base + 3] << 1)) + regionData[base + 3]) >> 4);
            }
        }
        flip = flipX ^ (regionData[base + 4] & 15);
        drawGroup(graphics, group, x - offX, y - offY, flip, offX, offY);
    }

    /**
     * 绘制整个动画组（所有片段按顺序绘制）。
     */
    public final void drawGroup(Graphics graphics, int group, int x, int y, int flip, int offX, int offY) {
        int count = groupCounts[group] & 255;
        for (int piece = 0; piece < count; piece++) {
            drawPiece(graphics, group, piece, x, y, flip, offX, offY);
        }
    }

    // ========== 内部绘制实现 ==========

    /**
     * 绘制单个片段（内部使用）。
     */
    private void drawPiece(Graphics graphics, int group, int pieceIdx, int x, int y, int flip,
                           int offX, int offY) {
        int pieceOffset = (groupStarts[group] + pieceIdx) << 2;
        int pieceFlags = pieces[pieceOffset + 3] & 255;
        int target = (pieces[pieceOffset + 0] & 255) | ((pieceFlags & 192) << 2);
        int drawX;
        if ((flip & 1) != 0) {
            drawX = x - pieces[pieceOffset + 1];
        } else {
            drawX = x + pieces[pieceOffset + 1];
        }
        int drawY;
        if ((flip & 2) != 0) {
            drawY = y - pieces[pieceOffset + 2];
        } else {
            drawY = y + pieces[pieceOffset + 2];
        }
        if ((pieceFlags & 16) != 0) { // 嵌套组标志
            drawGroup(graphics, target, drawX, drawY, flip ^ (pieceFlags & 15), offX, offY);
            return;
        }
        if ((flip & 1) != 0) {
            drawX -= frameWidths[target] & 255;
        }
        if ((flip & 2) != 0) {
            drawY -= frameHeights[target] & 255;
        }
        drawFrame(graphics, target, drawX, drawY, flip ^ (pieceFlags & 15));
    }

    /**
     * 绘制单帧（处理镜像和索引映射）。
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int mirrorMode) {
        if (activeMap >= 0) frame = indexMaps[activeMap][frame];
        int w = frameWidths[frame] & 255;
        int h = frameHeights[frame] & 255;
        if (w <= 0 || h <= 0) return;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // 裁剪检测
        if (x + w < clipX || y + h < clipY || x >= clipX + clipW || y >= clipY + clipH) return;

        Image[][] imgArray = null;
        switch (mirrorMode) {
            case 0: imgArray = plainImages; break;
            case 1: imgArray = mirrorXImages; break;
            case 2: imgArray = mirrorYImages; break;
            case 3: imgArray = mirrorXYImages; break;
            default: return;
        }
        if (imgArray == null || imgArray[currentGroup] == null || imgArray[currentGroup][frame] == null) {
            imgArray = buildImages(currentGroup, frame, frame, mirrorMode);
            // 按掩码构建时返回的是最后构建的变体；所需变体已构建则改用它
            Image[][] wanted = mirrorMode == 0 ? plainImages : mirrorMode == 1 ? mirrorXImages : mirrorMode == 2 ? mirrorYImages : mirrorXYImages;
            if (wanted != null && wanted[currentGroup] != null && wanted[currentGroup][frame] != null) imgArray = wanted;
        }
        if (imgArray != null && imgArray[currentGroup][frame] != null) {
            graphics.drawImage(imgArray[currentGroup][frame], x, y, 0);
        }
    }

    // ========== 像素解码 ==========

    /**
     * 解码指定帧的像素数据，将索引写入 decodeBuffer。
     */
    private byte[] decodePixels(int frame) {
        if (pixelData == null || pixelOffsets == null) return null;
        int w = frameWidths[frame] & 255;
        int h = frameHeights[frame] & 255;
        byte[] out = decodeBuffer;
        byte[] src = pixelData;
        int srcIdx = pixelOffsets[frame];
        int dstIdx = 0;
        int total = w * h;

        if (encoding == ENC_RLE) { // RLE
            while (dstIdx < total) {
                int code = src[srcIdx++] & 255;
                byte value = (byte)(code & runMask);
                int run = code >> runShift;
                while (run-- >= 0) out[dstIdx++] = value;
            }
        } else if (encoding == ENC_RLE2) { // 改进 RLE (8bit 可用)
            while (dstIdx < total) {
                int code = src[srcIdx++] & 255;
                if (code > 127) { // left byte is control
                    byte value = src[srcIdx++];
                    code -= 128;
                    while (code-- > 0) out[dstIdx++] = value;
                } else { out[dstIdx++] = (byte)code; }
            }
        } else if (encoding == 0x56f2) { // RLE（原样段 + 重复段）
            while (dstIdx < total) {
                int code = src[srcIdx++] & 255;
                if (code > 127) { // left byte is control
                    code -= 128;
                    while (code-- > 0) out[dstIdx++] = src[srcIdx++];
                } else {
                    byte value = src[srcIdx++];
                    while (code-- > 0) out[dstIdx++] = value;
                }
            }
        } else if (encoding == ENC_PAL4) { // 4 位索引
            while (dstIdx < total) {
                out[dstIdx++] = (byte)((src[srcIdx] >> 4) & 0xf);
                out[dstIdx++] = (byte)(src[srcIdx] & 0xf);
                srcIdx++;
            }
        } else if (encoding == ENC_PAL2) { // 2 位索引
            while (dstIdx < total) {
                out[dstIdx++] = (byte)((src[srcIdx] >> 6) & 0x3);
                out[dstIdx++] = (byte)((src[srcIdx] >> 4) & 0x3);
                out[dstIdx++] = (byte)((src[srcIdx] >> 2) & 0x3);
                out[dstIdx++] = (byte)(src[srcIdx] & 0x3);
                srcIdx++;
            }
        } else if (encoding == ENC_PAL1) { // 1 位索引
            while (dstIdx < total) {
                out[dstIdx++] = (byte)((src[srcIdx] >> 7) & 0x1);
                out[dstIdx++] = (byte)((src[srcIdx] >> 6) & 0x1);
                out[dstIdx++] = (byte)((src[srcIdx] >> 5) & 0x1);
                out[dstIdx++] = (byte)((src[srcIdx] >> 4) & 0x1);
                out[dstIdx++] = (byte)((src[srcIdx] >> 3) & 0x1);
                out[dstIdx++] = (byte)((src[srcIdx] >> 2) & 0x1);
                out[dstIdx++] = (byte)((src[srcIdx] >> 1) & 0x1);
                out[dstIdx++] = (byte)(src[srcIdx] & 0x1);
                srcIdx++;
            }
        } else if (encoding == ENC_BMP) { // 原始数据
            while (dstIdx < total) {
                out[dstIdx++] = src[srcIdx++];
            }
        }

        return out;
    }

    // ========== 索引映射 ==========

    /**
     * 设置帧索引映射表。
     * 若映射表尚未创建，则先填充恒等映射；data 为 null 时不做其他修改。
     */
    public final void setIndexMap(int mapIndex, byte[] data) {
        if (indexMaps[mapIndex] == null) {
            indexMaps[mapIndex] = new int[frameCount];
            for (int i = 0; i < frameCount; i++) indexMaps[mapIndex][i] = i;
        }
        if (data == null) return;
        int pos = 0;
        while (pos < data.length) {
            short from = BinaryReader.readShort(data, pos);
            pos += 2;
            short to = BinaryReader.readShort(data, pos);
            pos += 2;
            indexMaps[mapIndex][from] = to;
        }
    }

    // ========== 文字渲染相关 ==========

    /**
     * 初始化行间距（基于帧 0 的高度）。
     */
    public final void initLineSpacing() {
        lineSpacing = (frameHeights[0] & 255) >> 1;
        lineSpacing++;
    }

    /**
     * 计算文本行宽度和高度（lineWidth, lineHeight）。
     * 支持特殊转义符 \u0001（切换调色板组）和 \u0002（直接指定字形片段索引）。
     */
    private void measureLine(String text) {
        lineHeight = frameHeights[0] & 255;
        lineWidth = 0;
        int x = 0;
        int start = (lineStart >= 0) ? lineStart : 0;
        int end = (lineEnd >= 0) ? lineEnd : text.length();

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                x += (frameWidths[0] & 255) + pieces[1];
            } else if (c == '\n') {
                if (x > lineWidth) lineWidth = x;
                x = 0;
                lineHeight += lineSpacing + (frameHeights[0] & 255);
            } else {
                if (c < 32) {
                    if (c == '\u0001') { // 切换调色板组（跳过）
                        i++;
                        continue;
                    }
                    if (c != '\u0002') { // 其他控制字符忽略
                        continue;
                    }
                    // 直接片段索引
                    i++;
                    c = text.charAt(i);
                } else {
                    c = (char) mapChar(c);
                }
                if (c >= getGroupCount(0)) c = 0;
                int frame = pieces[(c << 2)] & 255;
                if (frame >= frameCount) {
                    frame = 0;
                    c = 0;
                }
                x += (frameWidths[frame] & 255) - pieces[(c << 2) + 1] + pieces[1];
            }
        }
        if (x > lineWidth) lineWidth = x;
        if (lineWidth > 0) lineWidth -= pieces[1];
    }

    /**
     * 在指定位置绘制一行文本（不自动折行）。
     * @param anchor 对齐方式（Graphics.HCENTER 等）
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int curX = x;
        int curY = y - pieces[2]; // 第一片段的 y 偏移
        // 根据 anchor 调整起始位置
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            measureLine(text);
            if ((anchor & Graphics.RIGHT) != 0) {
                curX -= lineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                curX -= lineWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                curY -= lineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                curY -= lineHeight >> 1;
            }
        }

        int pieceIdx;
        int nextX = curX;
        int nextY = curY;
        int origGroup = currentGroup;
        int start = (lineStart >= 0) ? lineStart : 0;
        int end = (lineEnd >= 0) ? lineEnd : text.length();

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                nextX += (frameWidths[0] & 255) + pieces[1];
            } else if (c == '\n') {
                nextX = curX;
                nextY += lineSpacing + (frameHeights[0] & 255);
            } else {
                if (c < 32) {
                    if (c == '\u0001') { // 切换调色板组
                        i++;
                        currentGroup = text.charAt(i) - 1;
                        continue;
                    }
                    if (c != '\u0002') { // 其他控制字符忽略
                        continue;
                    }
                    // 直接片段索引
                    i++;
                    c = text.charAt(i);
                } else {
                    c = (char) mapChar(c);
                }
                if (c >= getGroupCount(0)) c = 0;
                pieceIdx = pieces[(c << 2)] & 255;
                if (pieceIdx >= frameCount) {
                    pieceIdx = 0;
                    c = 0;
                }
                drawPiece(graphics, 0, c, nextX, nextY, 0, 0, 0);
                nextX += (frameWidths[pieceIdx] & 255) - pieces[(c << 2) + 1] + pieces[1];
            }
        }
        currentGroup = origGroup;
    }

    private static int mapChar(int c) {
        return charMap[c] & 255;
    }

    /**
     * 支持自动折行的文本绘制。
     */
    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int anchor) {
        int bpCount = 0;
        int length = text.length();
        int lastBreak = 0;
        int width = 0;
        for (int i = 0; i < length; i++) {
            // 检测换行点：空格、连字符、或字符串末尾
            if (text.charAt(i) == ' ' || text.charAt(i) == '-' || i == length - 1) {
                lineStart = lastBreak;
                if (i == length - 1) {
                    lineEnd = i + 1;
                } else {
                    lineEnd = i;
                }
                measureLine(text);
                width += lineWidth;
                if (width > maxWidth) {
                    lineBreaks[bpCount++] = lastBreak;
                    width = lineWidth;
                }
                lastBreak = i;
            }
            // 手动换行符
            if (text.charAt(i) == '\n') {
                lineStart = lastBreak;
                lineEnd = i + 1;
                measureLine(text);
                int newWidth = width + lineWidth;
                if (newWidth > maxWidth) {
                    lineBreaks[bpCount++] = lastBreak;
                }
                lineBreaks[bpCount++] = i;
                lastBreak = i;
                width = 0;
            }
        }
        lineBreaks[bpCount++] = length;
        lineHeight = lineSpacing + (frameHeights[0] & 255);
        lineHeight *= (bpCount - 1);
        lineHeight += frameHeights[0] & 255;

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        // 逐行绘制
        for (int i = 0; i < bpCount; i++) {
            lineStart = (i > 0) ? lineBreaks[i - 1] + 1 : 0;
            // 如果断点是连字符，则包含在本行内
            lineEnd = (lineBreaks[i] < length && text.charAt(lineBreaks[i]) == '-')
                ? lineBreaks[i] + 1 : lineBreaks[i];
            // 应用裁剪区间修正
            if (lineStart < clipMinIndex && clipMinIndex != -1) lineStart = clipMinIndex;
            if (lineEnd > clipMaxIndex && clipMaxIndex != -1) lineEnd = clipMaxIndex;
            drawText(graphics, text, x, y + (i * (lineSpacing + (frameHeights[0] & 255))), anchor & 13);
        }
        lineStart = -1;
        lineEnd = -1;
    }

    // ========== PNG 构建辅助方法 ==========

    private static void writeInt(int value) {
        pngBuffer[outPos++] = (byte)((value >> 24) & 0xff);
        pngBuffer[outPos++] = (byte)((value >> 16) & 0xff);
        pngBuffer[outPos++] = (byte)((value >> 8) & 0xff);
        pngBuffer[outPos++] = (byte)(value & 0xff);
    }

    private static void writeChunk(int templateOffset, int length) {
        writeInt(length);
        chunkStart = outPos;
        System.arraycopy(pngTemplate, templateOffset, pngBuffer, outPos, 4);
        outPos += 4;
    }

    private Image createImage(int[] palette, byte[] pixelData, int width, int height, int transform) {
        if (width == 0 || height == 0) return null;

        outPos = 0;
        if (palette == lastPalette && lastWidth == width && lastHeight == height) {
            outPos += 33;
        } else {
            System.arraycopy(pngTemplate, 25, pngBuffer, outPos, 8);
            outPos += 8;
            writeChunk(0, 13);
            writeInt(width);
            writeInt(height);
            System.arraycopy(pngTemplate, 20, pngBuffer, outPos, 5);
            outPos += 5;
            writeInt(crc32(pngBuffer, chunkStart, outPos - chunkStart, 0));
        }

        if (palette != lastPalette) {
            lastDataLength = encodedPngs[currentGroup].length;
            System.arraycopy(encodedPngs[currentGroup], 0, pngBuffer, outPos, lastDataLength);
            outPos += lastDataLength;
            lastPalette = palette;
        } else {
            outPos += lastDataLength;
        }

        int rawLen = (width * height) + height;
        writeChunk(12, rawLen + 11);
        pngBuffer[outPos++] = 0x78;
        pngBuffer[outPos++] = (byte) 0xda;
        pngBuffer[outPos++] = 0x01;
        pngBuffer[outPos++] = (byte) rawLen;
        pngBuffer[outPos++] = (byte)(rawLen >>> 8);
        pngBuffer[outPos++] = (byte)(~rawLen);
        pngBuffer[outPos++] = (byte)(~rawLen >>> 8);
        int zlibDataStart = outPos;

        // 填充图像数据（根据 transform 处理镜像）
        switch (transform & 3) {
            case 0: // 无镜像
                for (int row = 0; row < height; row++) {
                    pngBuffer[outPos++] = 0;
                    System.arraycopy(pixelData, row * width, pngBuffer, outPos, width);
                    outPos += width;
                }
                break;
            case 1: // 水平镜像
                for (int row = 0; row < height; row++) {
                    pngBuffer[outPos++] = 0;
                    int src = (row + 1) * width;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[outPos++] = pixelData[--src];
                    }
                }
                break;
            case 2: // 垂直镜像
                for (int row = 0; row < height; row++) {
                    pngBuffer[outPos++] = 0;
                    System.arraycopy(pixelData, (height - row - 1) * width, pngBuffer, outPos, width);
                    outPos += width;
                }
                break;
            default: // 水平+垂直镜像
                for (int row = 0; row < height; row++) {
                    int src = (height - row) * width;
                    pngBuffer[outPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[outPos++] = pixelData[--src];
                    }
                }
                break;
        }

        lastWidth = width;
        lastHeight = height;
        writeInt((int) adler(1L, pngBuffer, zlibDataStart, rawLen));
        writeInt(crc32(pngBuffer, chunkStart, outPos - chunkStart, 0));
        System.arraycopy(pngTemplate, 33, pngBuffer, outPos, 12);
        outPos += 12;
        return Image.createImage(pngBuffer, 0, outPos);
    }

    private static int crc32(byte[] buf, int off, int len, int crc) {
        int c = ~crc;
        while (len-- != 0) {
            c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }
        return ~c;
    }

    private static long adler(long adler, byte[] buf, int off, int len) {
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        while (len-- > 0) {
            s1 += buf[off++] & 0xff;
            s2 += s1;
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16) | s1;
    }

    private static boolean initCrcTable() {
        if (crcTable != null) return false;
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; k > 0; k--) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
        return true;
    }
}
