/*
 * Writes the game's resources into src/main/resources: the data files in the formats their
 * readers expect, and blank placeholder images (one plain colour each, at the sizes the code cuts
 * and draws them). The .bin images are plain PNG.
 * Run from the repository root: java -Dfile.encoding=UTF-8 tools/GenerateData.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GenerateData {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        titleImages();
        hudImages();
        menuImages();
        gameData();
        items();
        skills();
        heroSprites();
        swordImages();
        fightData();
        maps();
        midi("title");
        midi("lose");
    }

    /** Silent placeholder music: one track that only waits 1536 ticks (8 s at 96 per beat and 120 bpm) and ends. */
    static void midi(String name) throws IOException {
        writeFile("midi/" + name + ".mid", new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,                  // format 0, one track
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x8c, 0x00, (byte) 0xff, 0x2f, 0x00, // end of track after 1536 ticks
        });
    }

    /** /game.dat: the hero's name, first map, start cell (half cells), facing, then one state pair. */
    static void gameData() throws IOException {
        records("game.dat", new String[][] {
            { "mainrole", "\u9ed1\u8840", "1", "10", "12", "1", "0", "0" },
        });
    }

    /**
     * /item.dat. The grade is the reward kind and the index of /item<grade>.bin: 0 diamond,
     * 1 HP up, 2 MP up, 6-8 summon charges. Item 2's baseX is the HP each HP-up adds, item 3's baseY the MP.
     */
    static void items() throws IOException {
        DataOutputStream out = data();
        Object[][] items = {
            // id, name, category, grade, required level, description, baseX, baseY
            { 1, "\u94bb\u77f3", 0, 0, 0, "\u7528\u6765\u5347\u7ea7\u6280\u80fd", 0, 0 },
            { 2, "\u751f\u547d\u4e4b\u77f3", 0, 1, 0, "HP\u4e0a\u9650\u63d0\u5347", 50, 0 },
            { 3, "\u9b54\u6cd5\u4e4b\u77f3", 0, 2, 0, "MP\u4e0a\u9650\u63d0\u5347", 0, 10 },
            // the summon charges of keys 1, 3 and 7 in the HUD's second view (grades 6, 7, 8)
            { 4, "\u7c73\u5df4\u53ec\u5524", 0, 6, 0, "", 0, 0 },
            { 5, "\u8389\u8389\u53ec\u5524", 0, 7, 0, "", 0, 0 },
            { 6, "\u5730\u6218\u738b\u53ec\u5524", 0, 8, 0, "", 0, 0 },
        };
        out.writeByte(items.length);
        for (Object[] it : items) {
            out.writeShort((Integer) it[0]);
            out.writeUTF((String) it[1]);
            out.writeByte((Integer) it[2]);
            out.writeByte((Integer) it[3]);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte((Integer) it[4]);
            out.writeUTF((String) it[5]);
            out.writeShort(0);
            out.writeShort((Integer) it[6]);
            out.writeShort((Integer) it[7]);
            for (int i = 0; i < 5; i++) {
                out.writeShort(0);
            }
            out.writeShort(0); // grid column
            out.writeShort(0); // grid row
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
        }
        save("item.dat", out);
    }

    /**
     * /skill.dat: the hero's four skills, each with five levels (ids 40-44, 45-49, 50-54,
     * 55-59). Fields: power (MP cost and damage bonus), cooldown, the id of the next level
     * (-1 at the top) and the duration in seconds.
     */
    static void skills() throws IOException {
        String[] names = { "\u6697\u9ed1\u8840\u5370", "\u5730\u72f1\u52a0\u9686\u70ae", "\u51b2\u5929\u6d77\u65cb\u65a9", "\u6697\u9ed1\u7a7a\u95f4" };
        DataOutputStream out = data();
        out.writeByte(20);
        for (int skill = 0; skill < 4; skill++) {
            for (int level = 0; level < 5; level++) {
                int id = 40 + skill * 5 + level;
                int power = 10 + skill * 5 + level * 5;
                int cooldown = 3 + skill;
                int next = level < 4 ? id + 1 : -1;
                out.writeShort(id);
                out.writeUTF(names[skill]);
                out.writeUTF("");
                for (String field : new String[] { "0", "0", "0", "" + power, "0", "0", "0", "0", "" + cooldown, "0", "" + next, "" + cooldown }) {
                    out.writeUTF(field);
                }
            }
        }
        save("skill.dat", out);
    }

    /**
     * The hero's sprite set r0 (keys r0_0 to r0_28, even; the odd ones are mirrored by the game)
     * and the effect sets the hero preloads.
     */
    static void heroSprites() throws IOException {
        String[] keys = new String[15];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "r0_" + (i * 2);
        }
        // 8, 10, 12, 14: the combo swings; 16 to 22: the four skills, with the frames their events
        // need (slot 0 up to frame 9, slot 1 up to 12, slot 2 up to 14, slot 3 up to 8 and a
        // last frame after it, where it releases its effect)
        int[] frames = { 4, 4, 4, 4, 4, 4, 4, 4, 10, 13, 15, 10, 4, 4, 4 };
        // image 1 is the sword that RoleData.setSwordImage replaces
        sprite("r0", 16, 32, new int[] { 0x3050c0, 0xa0a0b0 }, frames, keys, "r0_8 r0_10 r0_12 r0_14 r0_16 r0_18 r0_20 r0_22", new int[] { 0, 30, -30, 6 });
        for (String effect : new String[] { "ef1", "ef2", "ef12", "ef13", "ef31", "ef33", "ef34" }) {
            sprite(effect, 16, 16, 0xe0e0a0, 4, new String[] { effect + "_0" }, "");
        }
        // the burst of skill slot 0 and the capture area of op 53 catch what stands in their box
        sprite("ef32", 24, 24, 0xe0e0a0, new int[] { 4 }, new String[] { "ef32_0" }, "ef32_0", new int[] { -24, 24, -24, 12 });
    }

    /**
     * The swords a weapon upgrade puts into image 1 of the hero's sprite set
     * (RoleData.setSwordImage loads /sprite/sword_<level - 1>.png for levels 2 to 5), at the size
     * of the hero's image.
     */
    static void swordImages() throws IOException {
        for (int n = 1; n <= 4; n++) {
            png("sprite/sword_" + n, 16, 32, 0x3050c0 + n * 0x200000);
        }
    }

    /** Map 1: 20 x 20 tiles, walls around the edge and a few blocks inside. */
    static void maps() throws IOException {
        png("map/g", 24, 24, 0x305020, ".bin");
        png("map/w", 24, 24, 0x505050, ".bin");
        String[] map1 = {
            "####################",
            "#..................#",
            "#..................#",
            "#...##.............#",
            "#...##......###....#",
            "#..................#",
            "#..................#",
            "#.........#........#",
            "#.........#........#",
            "#..................#",
            "#....####..........#",
            "#..................#",
            "#..................#",
            "#...........##.....#",
            "#...........##.....#",
            "#..................#",
            "#..................#",
            "#......#...........#",
            "#..................#",
            "####################",
        };
        map(1, map1);
        quests("map/1.i", map1Quests());
        catalog("map/1.a", map1Catalog(), map1CatalogQuests());
        scriptFile("talk1", talkToChief());
        scriptFile("talk2", talkToGirl());
        String[] map2 = {
            "############",
            "#..........#",
            "#..........#",
            "#...#......#",
            "#..........#",
            "#..........#",
            "#......##..#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "############",
        };
        map(2, map2);
        quests("map/2.i", new byte[][] {
            script(0, act(29, "stage1", 0), act(28, "stage2", -1), act(34, 0), act(2, "幽暗森林"),
                    act(10, "这里是森林的入口。"), act(8, 300L), act(11, 0, 50), act(12, 0, 20),
                    act(52, 0, 0, 34, 0, false, true), act(47, 100, 5, false, 0, 0, 0),
                    act(56, false), act(57), act(60, 1)),
        });
        catalog("map/2.a", new Object[][] {}, new byte[][] {
            // the way back to map 1, beside its exit
            script(0, when(0, 0, 2, 20), act(3, 1, 34, 4, 2)),
        });
        storyArt();
    }

    /** The scripts run once, in order, when map 1 is entered. */
    static byte[][] map1Quests() {
        return concat(storyQuests(), fightQuests());
    }

    /** Map 1's catalog: { script, name } pairs, each name also a file /map/<name>. */
    static Object[][] map1Catalog() {
        return new Object[][] {
            // facing the chief (role 5) or the girl (role 6) and pressing fire
            { script(0, when(5, 5)), "talk1" },
            { script(0, when(5, 6)), "talk2" },
        };
    }

    /** The scripts map 1 runs again every tick after its entry scripts. */
    static byte[][] map1CatalogQuests() {
        return concat(storyCatalogQuests(), fightCatalogQuests());
    }

    // ---- The story on map 1 -----------------------------------------------------------------
    // Roles: 0 the hero, 5 the village chief (sprite r4), 6 the girl (sprite r6), 7 the girl while
    // she follows (monster record 7, a follower the save restores); 1 to 3 are the hero's summons.
    // States (slotData): 1 intro seen, 2 answer to the chief (1 yes, 2 no), 3 girl beside the
    // hero noted, 4 map edge noted, 5 chief gone noted, 6 diamonds noted, 7 girl asked to follow
    // (1), following (2), sent away or gone (3), 8 hero on the save point, 9 notice board read.

    static byte[][] storyQuests() {
        return new byte[][] {
            script(0, when(6, 1, 0),
                act(28, "stage1", -1),
                act(2, "暗黑之城"),
                act(1, "黑暗笼罩了大地。\n传说中的勇者踏上了旅途……"),
                act(30, "城外的村庄里，有人在等待勇者。", 1),
                act(13, "村长", 5, 4, 16, 8, 1, false, 0),
                act(13, "少女", 6, 6, 26, 8, 1, false, 0),
                act(51, 5, 0, "!", true),
                act(22, 6, 4),
                act(18, 6, false, 1, 2, 2),
                act(19, 6, false, 28, 12, 2),
                act(21, 6, 2),
                act(31, 6, "8", 2),
                act(58, 6, 0, "r6img_alt"),
                act(25, 0, -1, 55),
                act(25, 0, 1, 55),
                act(26, 6, 0, -2),
                act(50, 6, false),
                act(42, 6, 22, 12, 3, ""),
                act(50, 6, true),
                act(23, 5, 6, 4),
                act(32, 2),
                act(33, 0, false),
                act(48, 0, 8, false),
                act(44, "村长似乎有话要说。"),
                act(10, "按5键与面对的人交谈。"),
                act(59, "欢迎来到暗黑之城", 0, 2),
                act(55, 2, 0, "天黑"),
                act(0, 1, 1)),
            // every entry: the chief unless he has gone home, the girl unless she follows, where
            // the opening scene leaves them
            script(0, unless(6, 5, 1), act(13, "村长", 5, 4, 16, 8, 1, false, 0)),
            script(0, unless(6, 7, 2), act(13, "少女", 6, 6, 22, 12, 3, false, 0),
                act(58, 6, 0, "r6img_alt"), act(26, 6, 0, -2)),
        };
    }

    static byte[][] storyCatalogQuests() {
        return new byte[][] {
            // a countdown runs out: the one the chief starts, or the evening's
            script(0, when(8, 7, 0), when(14), act(44, "时间到了！村长回家了。"), act(54, 5)),
            script(0, unless(8, 7, 0), when(14), act(44, "天黑了。")),
            // the chief is gone
            script(0, when(12, 5), when(6, 1, 1), unless(6, 5, 1), act(10, "村长离开了。"), act(0, 5, 1)),
            // the girl beside the hero, once
            script(0, when(11, 6), unless(6, 3, 1), act(10, "少女在你身边。"), act(0, 3, 1)),
            // the hero at the map's left or right edge
            script(0, either(1, 0, 4), either(2, 0, 34), unless(6, 4, 1),
                act(10, "这里是村子的边缘。"), act(0, 4, 1)),
            // back inside the village: the edge may be noted again
            script(0, when(6, 4, 1), when(2, 0, 4), when(1, 0, 34), when(4, 0, 4), when(3, 0, 34), act(0, 4, 0)),
            // ten diamonds or more
            script(0, when(9, 1, 10), unless(6, 6, 1), act(10, "你有十颗以上的钻石了。"), act(0, 6, 1)),
            // the hero still has skill 55 and the girl was asked to follow: she follows as role 7
            script(0, when(10, 0, 55), when(8, 7, 0), when(7, 7, 2), act(20, 6), act(15, "少女", 7, 7, 22, 12, 3, 0),
                act(16, 7), act(27, 7, 1), act(0, 7, 2)),
            // key 0 sends the girl away and stops the music
            script(0, when(13, "0"), when(6, 7, 2), act(17, 7), act(20, 7), act(29, "stage1", 0), act(0, 7, 3)),
            // a follower's time runs out: the girl is gone
            script(0, when(12, 7), when(6, 7, 2), act(0, 7, 3)),
            // the save point: standing on it asks to save, leaving it re-arms it
            script(0, when(0, 0, 6, 16), unless(6, 8, 1), act(0, 8, 1), act(36)),
            script(0, unless(0, 0, 6, 16), when(6, 8, 1), act(0, 8, 0)),
            // the notice board opens the menu once
            script(0, when(0, 0, 4, 24), unless(6, 9, 1), act(0, 9, 1), act(10, "告示：打开菜单可以升级技能。"), act(6)),
            // the exit in the top right corner leads to map 2
            script(0, when(0, 0, 36, 2), act(3, 2, 2, 18, 3)),
        };
    }

    /** Talking to the chief: a speech, a question, and the answer decides what follows. */
    static byte[] talkToChief() {
        return script(0,
            act(4, 5, 1, "勇者，你终于来了。村外出现了许多怪物。"),
            nested(script(0, when(6, 2, 0),
                act(9, 2, 0, "愿意帮助村子吗？", "愿意#不愿意"))),
            nested(script(0, when(6, 2, 1), when(6, 7, 0),
                act(4, 5, 1, "太好了！这些钻石送给你。天黑之前回来。"),
                act(7, 1, 10),
                act(35, 0, 30),
                act(0, 7, 1))),
            nested(script(0, when(6, 2, 2),
                act(4, 5, 1, "真遗憾。改变主意了再来找我。"),
                act(0, 2, 0),
                end())));
    }

    static byte[] talkToGirl() {
        return script(0,
            act(4, 6, 2, "谢谢你救了我！"),
            act(4, 0, 0, "跟着我吧。"));
    }

    /** Faces, the CG, the NPC sprite sets, the alternative image op 58 swaps in, and the music. */
    static void storyArt() throws IOException {
        for (int i = 0; i < 3; i++) {
            png("face" + i, 48, 48, 0x806040 + i * 0x002020, ".bin");
        }
        png("cg1", 240, 120, 0x303050, ".bin");
        String[] npcKeys = new String[7];
        for (int i = 0; i < npcKeys.length; i++) {
            npcKeys[i] = "_" + (i * 2);
        }
        sprite("r4", 16, 30, 0x806020, 4, prefix("r4", npcKeys), "");
        sprite("r6", 14, 26, 0xc04080, 4, prefix("r6", npcKeys), "");
        png("sprite/r6img_alt", 14, 26, 0xe080a0);
        midi("stage1");
        midi("stage2");
    }

    static String[] prefix(String set, String[] suffixes) {
        String[] keys = new String[suffixes.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = set + suffixes[i];
        }
        return keys;
    }

    // ---- Fights: monsters, their art, drops and the fight scripts of map 1 -------------------

    /**
     * /monster.dat, read by Hero.readRecord(id). Fields: name, category (sprite set r<category>),
     * kind (ops 14 and 15: 0 melee, 1 ranged or healer), max HP, max MP, attack (Actor.attackPower,
     * what the attacker adds to a hit), agility, defence (Actor.defense, taken off each hit), luck,
     * vitality, experience, three drop item ids (0 = none), three skill ids (0 = none).
     * Records 1 to 3 are the summons RoleData calls with keys 3, 1 and 7 in the HUD's second view;
     * record 7 is the girl of map 1 while she follows.
     */
    static final String[][] MONSTERS = {
        // id, name, category, kind, HP, MP, attack, agility, defence, luck, vitality, exp, drops, skills
        { "1", "\u8389\u8389", "1", "1", "300", "50", "10", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
        { "2", "\u7c73\u5df4", "2", "0", "300", "0", "20", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
        { "3", "\u5730\u6218\u738b", "3", "0", "500", "0", "30", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
        { "7", "\u5c11\u5973", "6", "0", "100", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
        { "10", "\u72fc", "5", "0", "40", "0", "30", "0", "0", "0", "0", "10", "1", "1", "2", "0", "0", "0" },
        { "11", "\u5f13\u624b", "7", "1", "40", "0", "25", "0", "0", "0", "0", "10", "3", "3", "1", "0", "0", "0" },
        { "12", "\u7cbe\u82f1", "30", "0", "60", "0", "40", "0", "0", "0", "0", "20", "4", "5", "6", "41", "0", "0" },
        { "13", "\u9b54\u738b", "21", "0", "400", "0", "300", "0", "0", "0", "0", "50", "1", "1", "1", "0", "0", "0" },
        { "40", "\u6728\u6876", "40", "0", "60", "0", "0", "0", "0", "0", "0", "0", "2", "2", "2", "0", "0", "0" },
    };

    /** The monster records, the monsters' and effects' sprite sets, the drops' items and the icons. */
    static void fightData() throws IOException {
        records("monster.dat", MONSTERS);
        String[] keys = new String[8];
        for (String[] monster : MONSTERS) {
            String set = "r" + monster[2];
            if (set.equals("r6")) {
                continue; // the girl's set, written with the story's art
            }
            png("icon" + monster[2], 16, 16, 0x806040, ".bin");
            if (set.equals("r21")) {
                continue;
            }
            for (int i = 0; i < keys.length; i++) {
                keys[i] = set + "_" + (i * 2);
            }
            // 8, 10 and 12 are the attack actions of every kind that walks; the summons 米巴 and
            // 地战王 (AiRole) attack from 4 half cells away, so their swings reach 42 pixels
            int reach = set.equals("r2") || set.equals("r3") ? 42 : 30;
            sprite(set, 16, 28, 0x803030 + Integer.parseInt(monster[2]) * 0x020406, 4, keys, set + "_8 " + set + "_10 " + set + "_12", reach);
        }
        // the boss (MonsterRole, type 7) is not mirrored: 0-1 idle, 2-3 attack, 4-5 hurt, 6 death, by HP phase
        sprite("r21", 32, 40, 0x600060, 4, new String[] { "r21_0", "r21_1", "r21_2", "r21_3", "r21_4", "r21_5", "r21_6" }, "r21_2 r21_3");
        // effects that hit: the hero's skills (ef26, ef27, ef10), the elite's strike (ef16), the
        // projectiles (ef20, ef22-ef24) and the boss lasers (ef18, ef19); ef15 and ef35 are auras,
        // ef8 and ef9 the achievement and stage-end effects
        int[] around = { -18, 18, -24, 6 };
        for (String effect : new String[] { "ef20", "ef22", "ef23", "ef24" }) {
            sprite(effect, 16, 16, 0xe08020, new int[] { 4 }, new String[] { effect + "_0" }, effect + "_0", around);
        }
        for (String effect : new String[] { "ef18", "ef19" }) {
            sprite(effect, 16, 16, 0xe02080, new int[] { 4, 4 }, new String[] { effect + "_0", effect + "_1" }, effect + "_0", around);
        }
        // the elite's strike falls from 100 pixels above its target
        sprite("ef16", 16, 100, 0xe08020, new int[] { 4 }, new String[] { "ef16_0" }, "ef16_0", new int[] { -18, 18, 0, 114 });
        // skill slot 1 (ef27), slot 3 (ef26, whose frames 2 to 41 flash the screen) and its follow-up (ef10)
        sprite("ef27", 48, 48, 0xe08020, new int[] { 4 }, new String[] { "ef27_0" }, "ef27_0", new int[] { -36, 36, -36, 12 });
        sprite("ef26", 48, 48, 0xe08020, new int[] { 42 }, new String[] { "ef26_0" }, "ef26_0", new int[] { -36, 36, -36, 24 });
        sprite("ef10", 48, 48, 0xe08020, new int[] { 4 }, new String[] { "ef10_0" }, "ef10_0", new int[] { -36, 36, 0, 120 });
        for (String effect : new String[] { "ef8", "ef9", "ef15", "ef35" }) {
            sprite(effect, 48, 24, 0xf0f060, 4, new String[] { effect + "_0" }, "");
        }
    }

    /** The fight scripts of map 1, run once on entry after the story's. */
    static byte[][] fightQuests() {
        return new byte[][] {
            script(0,
                // a breakable barrel beside the start, a melee wolf, a ranged archer, the elite and the boss
                act(43, 20, 40, 13, 12, "\u6728\u6876"),
                act(14, "\u72fc", 10, 10, 36, 4, 1, true, 0, 1),
                act(14, "\u5f13\u624b", 11, 11, 30, 8, 2, true, 0, 0),
                act(39, "\u7cbe\u82f1", 12, 12, 30, 26, 2, true, 0, 0),
                act(40, 13, 13, 30, 34, 0, "\u9b54\u738b"),
                // a sign, a timer, the capture area and the summon charges on the ground
                act(38, 30, 10, 8, 12, -1, "\u6253\u8d25\u6240\u6709\u602a\u7269"),
                act(24, 31, 4, 4, 60),
                act(53, 20, 16, true, true, 30),
                act(49, 0, 4, 8, 15),
                act(49, 0, 5, 10, 15),
                act(49, 0, 6, 12, 15),
                end()),
        };
    }

    /** Run every tick: once the boss has gone, the stage ends (op 45) and an achievement is won (op 46). */
    static byte[][] fightCatalogQuests() {
        return new byte[][] {
            script(0,
                when(12, 13),
                when(6, 50, 0),
                act(0, 50, 1),
                act(45),
                act(46, 1, true),
                end()),
        };
    }

    static byte[][] concat(byte[][] a, byte[][] b) {
        byte[][] all = new byte[a.length + b.length][];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    // ---- Quest scripts, as QuestScript reads them -------------------------------------------

    /** Argument types per condition opcode (QuestScript.conditionArgTypes). */
    static final byte[][] CONDITION_ARGS = {
        { 0, 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
        { 0, 1 }, { 0, 0 }, { 0 }, { 0 }, { 6 }, {},
    };

    /** Argument types per action opcode (QuestScript.actionArgTypes). */
    static final byte[][] ACTION_ARGS = {
        { 0, 0 }, { 6 }, { 6 }, { 0, 0, 0, 0 }, { 0, 0, 6 }, { 4 }, {}, { 1, 1 }, { 5 }, { 0, 0, 6, 6 },
        { 6 }, { 0, 4 }, { 0, 4 }, { 6, 0, 0, 0, 0, 0, 2, 0 }, { 6, 0, 0, 0, 0, 0, 2, 0, 0 },
        { 6, 0, 0, 0, 0, 0, 0 }, { 0 }, { 0 }, { 0, 2, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 0 }, { 0, 0 },
        { 0, 0 }, { 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0 }, { 6, 0 }, { 6, 0 },
        { 6, 0 }, { 0, 6, 0 }, { 0 }, { 0, 2 }, { 0 }, { 0, 0 }, {}, {}, { 0, 0, 0, 0, 0, 6 },
        { 6, 0, 0, 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 0, 0, 6 }, { 0, 0, 0, 0, 0, 0, 2, 6 }, { 0, 0, 0, 0, 6 },
        { 0, 0, 0, 0, 6 }, { 6 }, {}, { 0, 2 }, { 0, 0, 2, 0, 0, 0 }, { 1, 0, 2 }, { 0, 0, 0, 0 }, { 0, 2 },
        { 0, 0, 6, 2 }, { 0, 0, 0, 0, 2, 2 }, { 0, 0, 2, 2, 0 }, { 0 }, { 0, 0, 6 }, { 2 }, {}, { 0, 0, 6 },
        { 6, 0, 0 }, { 0 },
    };

    /** A script: s8 kind, u8 command count, the commands. Kind 3 runs all its actions at once. */
    static byte[] script(int kind, byte[]... commands) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(kind);
        bytes.write(commands.length);
        for (byte[] command : commands) {
            bytes.write(command, 0, command.length);
        }
        return bytes.toByteArray();
    }

    /** Condition that must hold (command type 0). */
    static byte[] when(int op, Object... args) {
        return command(0, op, CONDITION_ARGS[op], args);
    }

    /** Condition that must not hold (type 1). */
    static byte[] unless(int op, Object... args) {
        return command(1, op, CONDITION_ARGS[op], args);
    }

    /** One of a run of alternatives, at least one of which must hold (type 2). */
    static byte[] either(int op, Object... args) {
        return command(2, op, CONDITION_ARGS[op], args);
    }

    /** Action (type 3). */
    static byte[] act(int op, Object... args) {
        return command(3, op, ACTION_ARGS[op], args);
    }

    /** A nested script (type 4). */
    static byte[] nested(byte[] script) {
        byte[] bytes = new byte[script.length + 1];
        bytes[0] = 4;
        System.arraycopy(script, 0, bytes, 1, script.length);
        return bytes;
    }

    /** End of the script (type 5). */
    static byte[] end() {
        return new byte[] { 5 };
    }

    static byte[] command(int type, int op, byte[] types, Object[] args) {
        if (types.length != args.length) {
            throw new IllegalArgumentException("opcode " + op + " takes " + types.length + " arguments");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeByte(op);
            for (int i = 0; i < args.length; i++) {
                switch (types[i]) {
                case 0: out.writeByte(((Number) args[i]).intValue()); break;
                case 1: out.writeInt(((Number) args[i]).intValue()); break;
                case 2: out.writeBoolean((Boolean) args[i]); break;
                case 4: out.writeShort(((Number) args[i]).intValue()); break;
                case 5: out.writeLong(((Number) args[i]).longValue()); break;
                case 6: out.writeUTF((String) args[i]); break;
                default: throw new IllegalArgumentException("argument type " + types[i]);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** An entry file /map/<id>.i: u8 count, then per script a skipped byte and the script. */
    static void quests(String name, byte[][] scripts) throws IOException {
        DataOutputStream out = data();
        out.writeByte(scripts.length);
        for (byte[] script : scripts) {
            out.writeByte(0);
            out.write(script);
        }
        save(name, out);
    }

    /**
     * A catalog /map/<id>.a: the catalog entries (skipped byte, script, name of the script file
     * the entry opens), then the scripts run every tick. Each named script is written as
     * /map/<name> by the caller with scriptFile.
     */
    static void catalog(String name, Object[][] entries, byte[][] scripts) throws IOException {
        DataOutputStream out = data();
        out.writeByte(entries.length);
        for (Object[] entry : entries) {
            out.writeByte(0);
            out.write((byte[]) entry[0]);
            out.writeUTF((String) entry[1]);
        }
        out.writeByte(scripts.length);
        for (byte[] script : scripts) {
            out.writeByte(0);
            out.write(script);
        }
        save(name, out);
    }

    /** A single script file, /map/<name>, opened by a catalog entry. */
    static void scriptFile(String name, byte[] script) throws IOException {
        DataOutputStream out = data();
        out.write(script);
        save("map/" + name, out);
    }

    /**
     * /map/<id>.m: the size, the two tile sheets (ground g = tile 0, wall w = tile 1), no
     * animated tiles, then per row the tile ids (bit 7 = blocked) and the flags.
     */
    static void map(int id, String[] rows) throws IOException {
        DataOutputStream out = data();
        out.writeByte(0);
        out.writeByte(rows[0].length() - 1);
        out.writeByte(rows.length - 1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(2);      // sheets
        out.writeByte(1);      // highest tile number
        for (String sheet : new String[] { "g", "w" }) {
            out.writeByte(24);
            out.writeByte(24);
            out.writeUTF(sheet);
        }
        out.writeByte(0);      // animated tiles
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.writeByte(c == '#' ? 0x81 : 0x00);
            }
            out.write(new byte[row.length()]);
        }
        save("map/" + id + ".m", out);
    }

    /** Keyed records as DataFile reads them: u8 count, then { UTF key; u8 n; n x UTF }. */
    static void records(String name, String[][] records) throws IOException {
        DataOutputStream out = data();
        out.writeByte(records.length);
        for (String[] record : records) {
            out.writeUTF(record[0]);
            out.writeByte(record.length - 1);
            for (int i = 1; i < record.length; i++) {
                out.writeUTF(record[i]);
            }
        }
        save(name, out);
    }

    /**
     * A sprite set /sprite/<set>.dat with one image /sprite/<set>img.bin holding one rectangle
     * (a plain block of width x height) standing on the actor's anchor (bottom centre). Each key
     * is a run of frames; the keys named in attackKeys use frames whose hit box reaches 30 pixels
     * in front of the actor.
     */
    static void sprite(String set, int width, int height, int rgb, int framesPerKey, String[] keys, String attackKeys) throws IOException {
        sprite(set, width, height, rgb, framesPerKey, keys, attackKeys, 30);
    }

    /** The same with the right edge of the attack keys' hit box, in pixels ahead of the anchor. */
    static void sprite(String set, int width, int height, int rgb, int framesPerKey, String[] keys, String attackKeys, int reach) throws IOException {
        int[] frames = new int[keys.length];
        java.util.Arrays.fill(frames, framesPerKey);
        sprite(set, width, height, new int[] { rgb }, frames, keys, attackKeys, new int[] { 0, reach, -30, 6 });
    }

    /** The same with a frame count per key and the hit box of the attack keys' frames. */
    static void sprite(String set, int width, int height, int rgb, int[] frames, String[] keys, String attackKeys, int[] box) throws IOException {
        sprite(set, width, height, new int[] { rgb }, frames, keys, attackKeys, box);
    }

    /**
     * The general form: one image per colour (/sprite/<set>img.bin, then <set>img1.bin ...), each
     * drawn in every frame half a block right and down from the one before; a frame count per key
     * (frame-driven events need their frames) and the hit box { x1, x2, y1, y2 } of the attack
     * keys' frames (effects are hit boxes around their anchor).
     */
    static void sprite(String set, int width, int height, int[] rgbs, int[] frames, String[] keys, String attackKeys, int[] box) throws IOException {
        int framesPerKey = java.util.Arrays.stream(frames).max().getAsInt();
        for (int i = 0; i < rgbs.length; i++) {
            ByteArrayOutputStream bin = new ByteArrayOutputStream();
            DataOutputStream rects = new DataOutputStream(bin);
            rects.writeByte(1);
            rects.writeByte(0);
            rects.writeByte(height);
            rects.writeByte(width);
            rects.writeByte(0);
            rects.writeByte(0);
            rects.write(pngBytes(width, height, rgbs[i]));
            writeFile("sprite/" + set + "img" + (i == 0 ? "" : "" + i) + ".bin", bin.toByteArray());
        }

        DataOutputStream out = data();
        out.writeByte(rgbs.length);
        for (int i = 0; i < rgbs.length; i++) {
            out.writeByte(i);
            out.writeUTF(set + "img" + (i == 0 ? "" : "" + i));
        }
        out.writeByte(framesPerKey * 2);
        for (int f = 0; f < framesPerKey * 2; f++) {
            out.writeByte(f);
            boolean hit = f >= framesPerKey;
            out.writeByte(hit ? box[0] : 0);  // x1
            out.writeByte(hit ? box[1] : 0);  // x2
            out.writeByte(hit ? box[2] : 0);  // y1
            out.writeByte(hit ? box[3] : 0);  // y2
            out.writeByte(rgbs.length);       // segments
            for (int i = 0; i < rgbs.length; i++) {
                out.writeByte(i);                            // image
                out.writeByte(0);                            // rectangle
                out.writeByte(-width / 2 + i * width / 2);   // dx
                out.writeByte(-height + i * height / 2);     // dy
                out.writeByte(-1);                           // no transform
            }
        }
        out.writeByte(keys.length);
        for (int k = 0; k < keys.length; k++) {
            String key = keys[k];
            out.writeUTF(key);
            int first = (" " + attackKeys + " ").contains(" " + key + " ") ? framesPerKey : 0;
            out.writeByte(frames[k]);
            for (int f = 0; f < frames[k]; f++) {
                out.writeByte(first + f);
            }
        }
        save("sprite/" + set + ".dat", out);
    }

    /** The splash logos and what the title screen and its dialogs draw. */
    static void titleImages() throws IOException {
        png("logo/splogo", 120, 60, 0x203060);
        png("logo/logo", 120, 60, 0x602030);
        png("logo/last", 120, 60, 0x204020);
        png("ok", 30, 20, 0x208020);
        png("cancel", 30, 20, 0x802020);
        png("outside", 3 * 43, 3 * 41, 0x403828);   // 3 x 3 frame cells of 43 x 41
        png("list_item", 3 * 18, 3 * 18, 0x283848); // 3 x 3 frame cells of 18 x 18
        png("role_name", 3 * 16, 3 * 9, 0x484028);  // 3 x 3 frame cells of 16 x 9
        png("sign", 16, 59, 0xa08020);             // the menu's tab icons sit below it
        png("ui_1", 4 * 9, 9, 0x808080);            // 4 cells of 9 x 9
        png("title", 240, 320, 0x101828);
        png("leftright", 2 * 12, 17, 0xc0c0c0);     // 2 arrows of 12 x 17
        png("fire_change", 240, 117, 0x301010);
        png("selector", 77, 27, 0x505070);
        png("flame_big", 8, 8, 0xe06020);
        png("flame_small", 4, 4, 0xf0a040);
        png("touch_arrow", 16, 16, 0x606060);
        sprite("ef45", 30, 30, 0x803020, 4, new String[] { "ef45_0" }, ""); // title animation
    }

    /** The in-game menu: tab icons, background and the status and achievement tabs. */
    static void menuImages() throws IOException {
        png("system_menu", 10 * 41, 19, 0x505068);   // 5 selected and 5 normal tab icons
        png("background", 114, 114, 0x181820);
        png("ui_11", 6 * 25, 13, 0x606060);          // 6 cells of 25 x 13
        png("ui_12", 2 * 56, 13, 0x606040);          // 2 cells of 56 x 13
    }

    /** The loading screen, the map's shadow, the HUD, damage digits and the pickup icons. */
    static void hudImages() throws IOException {
        png("0", 24, 9, 0x181818);                   // shadow under every role
        png("face00", 60, 60, 0x704050);             // slide banner
        png("ui_15", 10 * 24, 3 * 24, 0x405060);     // 30 minimap cells of 24 x 24
        png("ui_16", 3 * 25, 20, 0xc0a040);          // player, cell A, cell B marks
        png("miss", 24, 10, 0xa0a0a0);
        png("uplevel", 40, 12, 0xe0c040);
        png("injure", 10 * 8, 12, 0xe04040);         // 10 digits
        png("critical", 10 * 8, 12, 0xff8020);       // 10 digits
        png("hp", 12 * 8, 12, 0x40e040);             // 12 glyphs
        png("mp", 12 * 8, 12, 0x4040e0);             // 12 glyphs
        png("critical_word", 30, 15, 0xff8020);
        png("ui_13", 2 * 107, 23, 0x383838);         // skill and item slot panels
        png("ui_14", 7 * 22, 23, 0x202020);          // slot masks
        png("hit", 40, 20, 0x602020);
        png("hit_white", 40, 20, 0xe0e0e0);
        png("ui_5", 154, 60, 0x302820);              // HUD frame
        png("ui_6", 105, 10, 0xc03030);              // HP bar (top 6 rows) and MP bar (4 rows)
        png("ui_7", 50, 16, 0x3080c0);               // diamond badge
        png("ui_8", 85, 31, 0x403030);               // target frame
        png("ui_9", 43, 70, 0x282828);               // corner frame
        png("ui_10", 120, 20, 0x404040);
        png("num_stone", 12 * 6, 7, 0xe0e0e0);       // 12 glyphs of 6 x 7
        png("menu", 30, 20, 0x606080);
        png("system", 30, 20, 0x806060);
        png("screen_injure", 3 * 8, 3 * 8, 0x800000); // 9 border tiles of 8 x 8
        png("critical_effect", 82, 113, 0x602000);
        png("num_0_0", 12 * 30, 36, 0xffe0a0);       // 12 combo glyphs of 30 x 36
        png("num_0", 12 * 30, 36, 0xffa040);
        png("numframe", 30, 14, 0x303050);
        png("keynum", 12 * 9, 11, 0xe0e0e0);         // 12 glyphs of 9 x 11
        png("num_2", 12 * 7, 10, 0xe0e0e0);          // 12 glyphs of 7 x 10
        png("no_mp", 40, 12, 0x4040a0);
        for (int i = 0; i < 9; i++) {
            png("item" + i, 16, 16, 0x40a0e0 + i * 0x100000, ".bin");
        }
    }

    static void png(String name, int width, int height, int rgb) throws IOException {
        png(name, width, height, rgb, ".png");
    }

    static void png(String name, int width, int height, int rgb, String extension) throws IOException {
        writeFile(name + extension, pngBytes(width, height, rgb));
    }

    static byte[] pngBytes(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static ByteArrayOutputStream buffer;

    static DataOutputStream data() {
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    static void save(String name, DataOutputStream out) throws IOException {
        out.flush();
        writeFile(name, buffer.toByteArray());
    }

    static void writeFile(String name, byte[] bytes) throws IOException {
        File file = new File(OUT, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
