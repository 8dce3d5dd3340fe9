/*
 * Holds the game's static data and helpers: starting settings, help text loaded from resource
 * files when the class initializes, UI labels, a quarter-wave sine table behind sine and cosine
 * lookups, single-record persistence through the MIDP record store, and hard-coded per-level
 * arrays. Nothing needs to be called in any order; the help texts are filled when the class loads,
 * so a missing or malformed help file surfaces then.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

// Game constants and data
public final class GameData {

    // Starting settings
    public static byte initialLives = 3;
    public static byte initialStage = 1;
    public static byte stageCount = 3;
    public static int soundSetting = 0;

    // Help text lines for each topic
    public static String[][] helpTexts = {
            readHelpLines("/help0.txt"),
            readHelpLines("/help1.txt"),
            readHelpLines("/help2.txt"),
            readHelpLines("/help3.txt")
    };

    // UI string labels
    private static final String[] labels = {
            "新游戏",
            "继续游戏",
            "排行榜",
            "游戏设置",
            "帮助说明",
            "退出",
            "",
            "",
            "游戏简介",
            "使用规则",
            "操作方法",
            "按任意键继续",
            "......1游戏简介具体内容",
            "......2使用规则具体内容",
            "......3操作方法具体内容",
            "通关",
            "返回",
            "声音",
            "请稍候...",
            "确定",
            "胜利",
            "请输入姓名",
            "",
            "",
            "",
            "开",
            "关",
            "",
            ""
    };
    public static final byte[] menuItems = {0, 1, 2, 3, 4, 5};

    // Precomputed sine table for 0 to 90 degrees, scaled by 10000
    private static final short[] sineTable = {
            0, 175, 349, 524, 698, 872, 1045, 1219, 1392, 1564,
            1736, 1908, 2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255,
            3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848,
            5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6156, 6293,
            6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547,
            7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572,
            8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336,
            9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744, 9781, 9816,
            9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994, 9998,
            10000
    };

    public static final short[][] stageLayouts = {
            {0, 0, 1, 0, 2, 0, 3},
            {0, 0, 3, 0, 5, 0, 7},
            {0, 0, 2, 0, 4, 141, 6}
    };

    /**
     * Reads the file as two-byte big-endian chars through DataInputStream into fixed buffers of 30
     * rows by 40 columns. Only rows ended by a carriage return are counted and returned, so a
     * final line with no line break is not included.
     */
    private static String[] readHelpLines(String path) {
        char[][] rows = new char[30][40];
        int col = 0;
        int row = 0;
        int[] lengths = new int[30];
        // The leading slash makes the path resolve from the classpath root, whatever class's
        // loader is used.
        InputStream in = new Object().getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);

        try {
            // The first char is dropped unread, so each file is expected to start with a byte
            // order mark.
            stream.readChar(); // skip BOM
        } catch (IOException e) {
            // ignore
        }

        // The loop ends on the first exception of any kind: end of file, or an index beyond the 30
        // by 40 buffers. The rows already read are kept.
        while (true) {
            try {
                char ch = stream.readChar();
                if (ch == '\r') {
                    lengths[row] = col;
                    row++;
                    col = 0;
                    // Consumes the char after the carriage return, so each line break must be
                    // exactly two chars.
                    stream.readChar(); // skip newline
                } else {
                    rows[row][col] = ch;
                    col++;
                }
            } catch (Exception e) {
                break;
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
            // ignore
        }

        // The array length is the number of completed rows, and each row is cut to its recorded
        // length rather than the full 40 columns.
        String[] result = new String[row];
        for (int i = 0; i < row; i++) {
            result[i] = String.valueOf(rows[i], 0, lengths[i]);
        }
        return result;
    }

    public static final String getLabel(int index) {
        return labels[index];
    }

    // Returns sine of angle (0-360) as short scaled by 10000
    public static final short sine(int angle) {
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 180) {
            if (angle < 90) {
                return sineTable[angle];
            }
            return sineTable[180 - angle];
        }
        if (angle < 270) {
            return (short) -sineTable[angle - 180];
        }
        return (short) -sineTable[360 - angle];
    }

    // Returns cosine of angle (0-360) as short scaled by 10000
    public static final short cosine(int angle) {
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 180) {
            if (angle < 90) {
                return sineTable[90 - angle];
            }
            return (short) -sineTable[angle - 90];
        }
        if (angle < 270) {
            return (short) -sineTable[270 - angle];
        }
        return sineTable[angle - 270];
    }

    /**
     * Keeps at most one record per store. A write deletes the store first, so the reopened store
     * is empty and the data is added as record 1. A read returns record 1, or null if the store is
     * empty. Opening with create set to true means a read of an unknown name leaves an empty store
     * behind. Errors are swallowed and give null.
     */
    public static final byte[] accessRecordStore(boolean read, byte[] data, String recordStoreName) {
        byte[] result = null;
        // A write with no data returns at once, so an existing record is left untouched.
        if (data == null && !read) {
            return null;
        }

        if (!read) {
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
                // ignore
            }
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() == 0) {
                if (!read) {
                    store.addRecord(data, 0, data.length);
                }
            } else if (read) {
                result = store.getRecord(1);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            // store is null when it did not open
        }
        return result;
    }

    /**
     * Builds fresh arrays on each call, so a caller may change them without affecting later calls.
     * Levels 1 to 3 are defined, and any other value returns null. Each group opens with a
     * one-element array followed by arrays of three or four bytes.
     */
    public static byte[][][] getLevelData(int level) {
        byte[][][] data = null;
        switch (level) {
            case 1:
                data = new byte[][][]{
                    {{5}, {0, 1, 1}, {1, 1, 2, 2}},
                    {{1}, {1, 2, 3}},
                    {{6}, {2, 1, 2}, {3, 1, 2, 1}, {4, 1, 4, 2}, {5, 1, 3, 3}, {6, 1, 5, 4}, {7, 1, 2, 5}},
                    {{2}, {2, 1, 1}},
                    {{6}, {2, 1, 2}, {3, 1, 2, 1}, {4, 1, 4, 2}, {5, 1, 3, 3}, {6, 1, 5, 4}, {7, 1, 2, 5}},
                    {{1}, {10, 1, 8}}
                };
                break;
            case 2:
                data = new byte[][][]{
                    {{3}, {0, 1, 5}},
                    {{2}, {1, 1, 3}},
                    {{2}, {10, 1, 2}},
                    {{2}, {0, 1, 4}},
                    {{2}, {2, 1, 1}, {3, 1, 2, 1}, {4, 1, 5, 2}, {5, 1, 4, 3}, {6, 1, 1, 4}, {7, 1, 2, 5}},
                    {{2}, {1, 1, 2}},
                    {{2}, {0, 1, 4}},
                    {{2}, {10, 1, 8}}
                };
                break;
            case 3:
                data = new byte[][][]{
                    {{3}, {0, 1, 5}},
                    {{1}, {1, 10, 3}},
                    {{3}, {2, 1, 5}, {3, 1, 2, 1}, {4, 1, 1, 2}, {5, 1, 3, 3}, {6, 1, 4, 4}, {7, 1, 5, 5}},
                    {{2}, {0, 1, 4}},
                    {{2}, {8, 1, 1}},
                    {{2}, {0, 10, 4}},
                    {{2}, {2, 1, 4}, {3, 1, 5, 1}, {4, 1, 1, 2}, {5, 1, 3, 3}, {6, 1, 2, 4}, {7, 1, 4, 5}},
                    {{2}, {10, 1, 1}},
                    {{2}, {10, 1, 5}},
                    {{2}, {10, 1, 8}}
                };
                break;
        }
        return data;
    }
}
