/*
 * Writes the game's resources into src/main/resources: blank placeholder images (one plain colour
 * each, at the sizes the code cuts and draws them).
 * Run from the repository root: java tools/GenerateData.java
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GenerateData {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        titleImages();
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
        png("sign", 16, 16, 0xa08020);
        png("ui_1", 4 * 9, 9, 0x808080);            // 4 cells of 9 x 9
        png("title", 240, 320, 0x101828);
        png("leftright", 2 * 12, 17, 0xc0c0c0);     // 2 arrows of 12 x 17
        png("fire_change", 240, 117, 0x301010);
        png("selector", 77, 27, 0x505070);
        png("flame_big", 8, 8, 0xe06020);
        png("flame_small", 4, 4, 0xf0a040);
        png("touch_arrow", 16, 16, 0x606060);
    }

    static void png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(OUT, name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
