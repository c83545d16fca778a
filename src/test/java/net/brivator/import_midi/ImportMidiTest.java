/*
 * Drives the MIDI plug-in end to end through the stub server: most tests write a one-track MIDI
 * file into the plug-in's data folder, then type commands as player or console or call MidiAPI,
 * tick the scheduler and check what the stub player and console recorded. Timings rest on the stub
 * scheduler, where a task queued with delay d runs at the current tick plus max(1, d).
 */
package net.brivator.import_midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Player.PlayedSound;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in through plugin.yml into the stand-in server, types commands and ticks the
 * scheduler. At 480 PPQ and the default 120 BPM, 480 MIDI ticks are 10 server ticks.
 */
class ImportMidiTest {

    /**
     * Completion message; several tests expect it to be absent after a stop, a disable or going
     * offline.
     */
    private static final String DONE = "MIDIの再生が完了しました";

    /**
     * JUnit gives each test a fresh folder, which serves as the server's working folder.
     */
    @TempDir
    File folder;

    private Server server;
    private Player player;
    private File dataFolder;

    @BeforeEach
    void enable() throws Exception {
        server = new Server(folder);
        // Commands are registered only once loadPlugin has enabled the plug-in found through
        // plugin.yml.
        JavaPlugin plugin = server.loadPlugin(getClass().getClassLoader());
        player = server.getPlayer();
        dataFolder = plugin.getDataFolder();
    }

    private static MidiEvent note(int channel, int key, int velocity, long tick) throws Exception {
        return new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, velocity), tick);
    }

    private static MidiEvent noteOff(int channel, int key, long tick) throws Exception {
        return new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), tick);
    }

    /**
     * Writes a type 1 file at 480 PPQ; the name is joined as given, so ../x.mid lands in plugins/,
     * beside the data folder. A new track holds only an end-of-track meta message (type 47), which
     * add keeps last, so a note plus its note-off make 3 events.
     */
    private File midi(String name, MidiEvent... events) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        for (MidiEvent event : events) {
            track.add(event);
        }
        File file = new File(dataFolder, name);
        MidiSystem.write(sequence, 1, file);
        return file;
    }

    /**
     * Afterwards every task due at or before the given tick has run; a tick already reached does
     * nothing.
     */
    private void tickTo(long tick) {
        while (server.getCurrentTick() < tick) {
            server.tick();
        }
    }

    private static void assertSound(PlayedSound played, Sound sound, double volume, double pitch, long tick) {
        assertEquals(sound, played.sound());
        assertEquals(volume, played.volume(), 1e-3);
        assertEquals(pitch, played.pitch(), 1e-3);
        assertEquals(tick, played.tick());
    }

    private String lastMessage() {
        List<String> messages = player.getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    void enablingRegistersTheCommandsAndMakesTheDataFolder() {
        // init does not create the folder, so it exists only because the plug-in made it while
        // enabling.
        assertEquals(new File(folder, "plugins/ImportMidi"), dataFolder);
        assertTrue(dataFolder.isDirectory());
        // No slash sends from the console, a slash from the player; true means a registered
        // command name.
        assertTrue(server.type("parsemidi"));
        assertTrue(server.type("/playmidi"));
        assertTrue(server.type("/stopmidi"));
    }

    @Test
    void playMidiSoundsEachNoteAtItsTickWithItsChannelsInstrument() throws Exception {
        // At 120 BPM a quarter note, 480 MIDI ticks, is 10 server ticks, so the notes fall at
        // server ticks 0, 10, ..., 50, and the one at 0 plays at 1 because the stub waits at least
        // a tick.
        midi("song.mid", note(0, 66, 127, 0), note(2, 54, 64, 480), note(6, 78, 100, 960),
                note(9, 60, 127, 1440), note(10, 66, 127, 1920), note(14, 66, 127, 2400), noteOff(14, 66, 2640));

        assertTrue(server.type("/playmidi song.mid"));
        // Completion is due at 55 + 20 = 75, so at 74 it has not come yet.
        tickTo(74);
        List<PlayedSound> sounds = player.getSounds();
        // The note-off at 2640 makes no sound.
        assertEquals(6, sounds.size());
        // Volume is velocity/127 (64 gives about 0.504); pitch is 2^((key-66)/12): key 54 gives
        // 0.5, 78 gives 2.0 and 60 gives the square root of 0.5, about 0.707.
        assertSound(sounds.get(0), Sound.BLOCK_NOTE_BLOCK_HARP, 1.0, 1.0, 1);
        assertSound(sounds.get(1), Sound.BLOCK_NOTE_BLOCK_GUITAR, 64 / 127.0, 0.5, 10);
        assertSound(sounds.get(2), Sound.BLOCK_NOTE_BLOCK_CHIME, 100 / 127.0, 2.0, 20);
        assertSound(sounds.get(3), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1.0, Math.sqrt(0.5), 30);
        assertSound(sounds.get(4), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0, 1.0, 40);
        assertSound(sounds.get(5), Sound.BLOCK_NOTE_BLOCK_FLUTE, 1.0, 1.0, 50);
        assertFalse(player.getMessages().contains(DONE));

        // The last event, at 2640, is 55 server ticks in; completion comes one second later.
        tickTo(75);
        assertEquals(DONE, lastMessage());
        server.type("/stopmidi");
        assertEquals("再生中のMIDIファイルはありません", lastMessage());
    }

    @Test
    void stopMidiCancelsTheQueuedNotes() throws Exception {
        // Notes play at ticks 1, 10 and 20: by tick 10 two have sounded and one is still queued.
        midi("song.mid", note(0, 60, 100, 0), note(0, 62, 100, 480), note(0, 64, 100, 960));
        server.type("/playmidi song.mid");
        tickTo(10);
        assertEquals(2, player.getSounds().size());

        assertTrue(server.type("/stopmidi"));
        // Only the note still queued.
        assertEquals("MIDI再生を停止しました（1個のノートをキャンセルしました）", lastMessage());
        server.type("/stopmidi");
        assertEquals("再生中のMIDIファイルはありません", lastMessage());
        tickTo(200);
        assertEquals(2, player.getSounds().size());
        assertFalse(player.getMessages().contains(DONE));
    }

    @Test
    void parseMidiListsTheFileAtTheConsoleAndTellsThePlayerItsName() throws Exception {
        midi("song.mid", note(3, 60, 90, 0), noteOff(3, 60, 480));
        server.type("parsemidi song.mid");

        assertEquals(List.of(
                "MIDIファイル 'song.mid' を解析しています...",
                "シーケンス情報:",
                "- 解像度: 480 PPQ",
                "- トラック数: 1",
                "\nトラック 0 (イベント数: 3):",
                "  Tick: 0, Message: NOTE_ON チャンネル=3 データ1=60 データ2=90",
                "  Tick: 480, Message: NOTE_OFF チャンネル=3 データ1=60 データ2=0",
                "  Tick: 480, Message: META タイプ=47 データ長=0"), server.getConsole().getMessages());
        assertEquals(List.of("song.mid"), player.getMessages());
    }

    @Test
    void disablingCancelsAllPlayback() throws Exception {
        midi("song.mid", note(0, 60, 100, 0), note(0, 62, 100, 480));
        server.type("/playmidi song.mid");
        // Tick 5 lies between the notes at 1 and 10, so only the first should ever sound.
        tickTo(5);
        server.disablePlugin();
        tickTo(200);
        assertEquals(1, player.getSounds().size());
        assertFalse(player.getMessages().contains(DONE));
    }

    @Test
    void midiApiPlaysStopsAndAnalyses() throws Exception {
        // Two note-ons, the note-off and the end-of-track meta message make the 4 events analysed.
        File song = midi("song.mid", note(1, 66, 127, 0), note(1, 66, 127, 480), noteOff(1, 66, 960));

        assertEquals(String.join("\n",
                "解像度: 480 PPQ",
                "トラック数: 1",
                "トラック 0 (イベント数: 4)",
                "  最初のイベント: NOTE_ON チャンネル=1 データ1=66 データ2=127",
                "  最後のイベント: META タイプ=47 データ長=0"), MidiAPI.analyzeMidiFile(song));

        assertTrue(MidiAPI.playMidiToPlayer(player, song));
        tickTo(5);
        assertSound(player.getSounds().get(0), Sound.BLOCK_NOTE_BLOCK_HARP, 1.0, 1.0, 1);
        // True only while a playback exists; the second stop finds none.
        assertTrue(MidiAPI.stopMidiPlayback(player));
        assertFalse(MidiAPI.stopMidiPlayback(player));
        tickTo(200);
        assertEquals(1, player.getSounds().size());
    }

    @Test
    void pitchFoldsNotesOutsideTheRangeByOctaves() throws Exception {
        // Keys are expected to move by octaves until they fit: 42 up to 54, pitch 0.5, and 79 down
        // to 67, pitch 2^(1/12), about 1.0595; 66 stays at 1.0.
        midi("song.mid", note(0, 42, 127, 0), note(0, 66, 127, 0), note(0, 79, 127, 0));
        server.type("/playmidi song.mid");
        tickTo(1);
        List<Float> pitches = player.getSounds().stream().map(PlayedSound::pitch).collect(Collectors.toList());
        double[] expected = {0.5, 1.0, 1.0595};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], pitches.get(i), 1e-3);
        }
    }

    @Test
    void setTempoMovesTheDelays() throws Exception {
        // 1,000,000 microseconds per quarter note is 60 BPM: 480 MIDI ticks take 20 server ticks.
        MidiEvent tempo = new MidiEvent(new MetaMessage(0x51, new byte[] {0x0F, 0x42, 0x40}, 3), 0);
        // At 60 BPM the note at 480 lies one second, 20 server ticks, in.
        midi("song.mid", tempo, note(0, 66, 127, 480));
        server.type("/playmidi song.mid");
        tickTo(19);
        assertTrue(player.getSounds().isEmpty());
        tickTo(20);
        assertEquals(1, player.getSounds().size());
    }

    @Test
    void velocityZeroIsSilentAndVolumeHasAFloor() throws Exception {
        // Velocity 0 should sound nothing; velocity 5 gives 5/127, about 0.039, which is raised to
        // a floor of 0.1.
        midi("song.mid", note(0, 66, 0, 0), note(0, 66, 5, 480));
        server.type("/playmidi song.mid");
        tickTo(100);
        assertEquals(1, player.getSounds().size());
        assertSound(player.getSounds().get(0), Sound.BLOCK_NOTE_BLOCK_HARP, 0.1, 1.0, 10);
    }

    @Test
    void playAndStopAreRefusedAtTheConsoleAndStopNeedsAPlayback() {
        server.type("playmidi");
        server.type("stopmidi");
        assertEquals(List.of("このコマンドはプレイヤーのみが使用できます", "このコマンドはプレイヤーのみが使用できます"),
                server.getConsole().getMessages());

        server.type("/stopmidi");
        assertEquals(List.of("再生中のMIDIファイルはありません"), player.getMessages());
    }

    @Test
    void missingOrOutsideFilesAreNotFound() throws Exception {
        // Written to plugins/x.mid, so the file exists, yet a path leaving the data folder is
        // expected to count as not found.
        midi("../x.mid", note(0, 66, 127, 0));
        server.type("/playmidi missing.mid");
        assertEquals("MIDIファイル 'missing.mid' が見つかりません", lastMessage());
        server.type("/playmidi ../x.mid");
        assertEquals("MIDIファイル '../x.mid' が見つかりません", lastMessage());
        tickTo(100);
        assertTrue(player.getSounds().isEmpty());

        // After the warning the console still lists a sequence, at 24 PPQ with key 60 and velocity
        // 93, unlike any file written here.
        server.type("parsemidi ../x.mid");
        List<String> console = server.getConsole().getMessages();
        assertEquals("警告: ファイル '../x.mid' が見つかりません。", console.get(0));
        assertTrue(console.contains("- 解像度: 24 PPQ"));
        assertTrue(console.contains("  Tick: 0, Message: NOTE_ON チャンネル=0 データ1=60 データ2=93"));
    }

    @Test
    void aPlayerWhoGoesOfflineHearsNothingMore() throws Exception {
        midi("song.mid", note(0, 60, 100, 0), note(0, 62, 100, 480));
        server.type("/playmidi song.mid");
        tickTo(5);
        player.setOnline(false);
        tickTo(200);
        assertEquals(1, player.getSounds().size());
        assertFalse(player.getMessages().contains(DONE));
    }

    @Test
    void playingToAnOfflinePlayerLeavesTheQueuedPlaybackAlone() throws Exception {
        File song = midi("song.mid", note(0, 60, 100, 480));
        server.type("/playmidi song.mid");
        // The command's note is queued for tick 10; the API call made while offline returns false
        // and must not cancel that playback.
        player.setOnline(false);
        assertFalse(MidiAPI.playMidiToPlayer(player, song));
        player.setOnline(true);
        tickTo(200);
        assertEquals(1, player.getSounds().size());
        assertEquals(DONE, lastMessage());
    }

    @Test
    void aSecondPlayMidiCancelsTheFirst() throws Exception {
        midi("first.mid", note(0, 60, 100, 0), note(0, 60, 100, 480));
        midi("second.mid", note(14, 66, 100, 480));
        server.type("/playmidi first.mid");
        // first.mid's note at 1 has played; its note at 10 should be cancelled by the second
        // command.
        tickTo(5);
        server.type("/playmidi second.mid");
        assertTrue(player.getMessages().contains("既存の再生をキャンセルしました"));
        tickTo(200);
        List<PlayedSound> sounds = player.getSounds();
        assertEquals(2, sounds.size());
        // second.mid's note comes 10 ticks after the command typed at tick 5, so at 15.
        assertSound(sounds.get(1), Sound.BLOCK_NOTE_BLOCK_FLUTE, 100 / 127.0, 1.0, 15);
        assertEquals(1, player.getMessages().stream().filter(DONE::equals).count());
    }
}
