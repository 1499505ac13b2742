package com.es.v.ares;

import api.MusicApiServer;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** A folder of tracks served by the music API stand-in, which the app is pointed at. */
public class Tracks {

    // MPEG-1 layer III, 32 kbit/s, 32 kHz, mono: 144 bytes, 4000 bytes a second.
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0};
    /**
     * Whole frame length; the bytes after the header are left zero.
     */
    private static final int FRAME = 144;

    public final File folder;
    private final MusicApiServer server;

    public Tracks() throws Exception {
        folder = Files.createTempDirectory("tracks").toFile();
        server = new MusicApiServer(folder);
        // Port 0 takes a free port. The app's static endpoints, search included, are pointed at
        // this server.
        Actions.API_ENDPOINT = server.start(0);
        Actions.YT_ENDPOINT = Actions.API_ENDPOINT + "search/?";
    }

    public void stop() {
        server.stop();
    }

    /** Writes ID.mp3 of the given length, tagged with artist and title unless artist is null. */
    public File add(String id, String artist, String title, int seconds) throws Exception {
        // Tagged tracks go to a .raw file first, since mp3agic will not save over the file it
        // read.
        File raw = new File(folder, id + (artist == null ? ".mp3" : ".raw"));
        try (FileOutputStream out = new FileOutputStream(raw)) {
            byte[] frame = new byte[FRAME];
            System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
            // Frames for the length plus three: 2 s gives 8000 / 144 = 55, + 3 = 58 frames.
            for (int i = 0; i < seconds * 4000 / FRAME + 3; i++) out.write(frame);
        }
        // Untagged tracks stay as bare frames, so the server names them by their file name.
        if (artist == null) return raw;
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(artist);
        tag.setTitle(title);
        mp3.setId3v2Tag(tag);
        File file = new File(folder, id + ".mp3");
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    public void write(String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
    }
}
