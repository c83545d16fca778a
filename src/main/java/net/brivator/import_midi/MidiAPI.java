package net.brivator.import_midi;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;

import org.bukkit.entity.Player;

/**
 * MIDIプラグインの機能にアクセスするためのAPI
 * 他のプラグインはこのクラスを通じて利用可能
 */
public class MidiAPI {

    /**
     * Set by Import_midi.onEnable. The methods below dereference it, so they need the plugin to be
     * enabled first.
     */
    private static Import_midi plugin;

    /**
     * APIを初期化する（プラグインの起動時に一度だけ呼び出す）
     *
     * @param mainPlugin Import_midiプラグインのインスタンス
     */
    public static void initialize(Import_midi mainPlugin) {
        plugin = mainPlugin;
    }

    /**
     * 指定したMIDIファイルを特定のプレイヤーに対してのみ再生する
     *
     * @param player 再生対象のプレイヤー
     * @param midiFile 再生するMIDIファイル
     * @return 再生を開始できた場合はtrue
     * @throws InvalidMidiDataException MIDIデータが無効な場合
     * @throws IOException ファイル読み込みエラーの場合
     */
    public static boolean playMidiToPlayer(Player player, File midiFile) throws InvalidMidiDataException, IOException {
        // Loads the file given as is, with no data-folder containment check. Any earlier playback
        // for the player is stopped first.
        return plugin.playMidiToPlayerAPI(player, midiFile);
    }

    /**
     * 指定したプレイヤーに対するMIDI再生を停止する
     *
     * @param player 再生を停止するプレイヤー
     * @return 再生中のMIDIがあり停止できた場合はtrue
     */
    public static boolean stopMidiPlayback(Player player) {
        // Returns false when nothing is queued for the player.
        return plugin.stopMidiPlaybackAPI(player);
    }

    /**
     * MIDIファイルの情報を取得する
     *
     * @param midiFile 解析するMIDIファイル
     * @return MIDIファイルの情報を含む文字列
     * @throws InvalidMidiDataException MIDIデータが無効な場合
     * @throws IOException ファイル読み込みエラーの場合
     */
    public static String analyzeMidiFile(File midiFile) throws InvalidMidiDataException, IOException {
        return plugin.analyzeMidiFileAPI(midiFile);
    }
}
