/*
 * Loads standard MIDI files from the plugin's data folder and plays their note-on events to one
 * player as note-block sounds, scheduled on the server tick clock. onEnable builds the
 * note-to-pitch table, hands the instance to MidiAPI and registers the parsemidi, playmidi and
 * stopmidi commands; the public methods ending in API do the same work for other plugins. Each
 * player's scheduled tasks live in playerTasks: playback adds one delayed task per note plus a
 * final cleanup task, each note task removes itself when it runs, and every stop path cancels and
 * empties the list. The commands resolve file names against the data folder and reject canonical
 * paths that leave it.
 */
package net.brivator.import_midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class Import_midi extends JavaPlugin {

    // MIDIノートナンバーからピッチへのマッピングを格納するマップ
    private final Map<Integer, Float> noteToPitch = new HashMap<>();
    /**
     * An empty list means nothing is playing for that player; lists are created by computeIfAbsent
     * in playMidiToPlayer and emptied rather than removed on a per-player stop, so the next
     * playback reuses the same list.
     */
    private final Map<UUID, List<BukkitTask>> playerTasks = new HashMap<>();

    /**
     * Null until onEnable has run.
     */
    private static Import_midi instance;

    String line = "----------------------------------------";

    /**
     * The pitch table must be filled before any playback, because playNoteToPlayer reads it for
     * every note.
     */
    @Override
    public void onEnable() {
        // インスタンス設定
        instance = this;

        // MIDIノートから再生ピッチへのマッピングを初期化
        initNotePitchMap();

        // APIを初期化
        MidiAPI.initialize(this);

        // コマンドを登録
        getServer().getCommandMap().register("parsemidi", new Command("parsemidi") {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                return parseMidiCommand(sender, args);
            }
        });

        // The first argument to register is the fallback prefix, so each command is also reachable
        // as name:name; each anonymous Command forwards straight to a private handler and returns
        // its result.
        getServer().getCommandMap().register("playmidi", new Command("playmidi") {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                return playMidiCommand(sender, args);
            }
        });

        getServer().getCommandMap().register("stopmidi", new Command("stopmidi") {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                return stopMidiCommand(sender, args);
            }
        });

        // Creating the folder at startup gives the commands a place to find the default index.mid.
        if (!getDataFolder().exists()) {
            makeFolder();
        }

        getLogger().info(line);
        getLogger().info("Import MIDIプラグインが有効化されました！");
        getLogger().info(" ");
        getLogger().info("Import MIDI plugin is enabled!");
        getLogger().info(line);
    }

    public static Import_midi getInstance() {
        return instance;
    }

    // --- API用のメソッド ---

    /**
     * 指定したMIDIファイルを特定のプレイヤーに対してのみ再生する
     *
     * @param player 再生対象のプレイヤー
     * @param midiFile 再生するMIDIファイル
     * @return 再生を開始できた場合はtrue、プレイヤーがオフラインの場合などはfalse
     * @throws InvalidMidiDataException MIDIデータが無効な場合
     * @throws IOException ファイル読み込みエラーの場合
     */
    public boolean playMidiToPlayerAPI(Player player, File midiFile) throws InvalidMidiDataException, IOException {
        // プレイヤーがオンラインかチェック
        if (!player.isOnline()) {
            // An offline player gets nothing scheduled, and any existing tasks are left untouched.
            return false;
        }

        // 既存のタスクがあればすべてキャンセル
        stopMidiPlaybackAPI(player);

        // MIDIシーケンスをロード
        Sequence sequence = MidiSystem.getSequence(midiFile);

        // MIDIを再生
        playMidiToPlayer(player, sequence);

        // stopMidiPlaybackAPI runs before the file is read, so an invalid or unreadable file still
        // ends earlier playback and then throws with nothing new scheduled.
        return true;
    }

    /**
     * 指定したプレイヤーに対するMIDI再生を停止する
     *
     * @param player 再生を停止するプレイヤー
     * @return 再生中のMIDIがあり停止できた場合はtrue、そうでない場合はfalse
     */
    public boolean stopMidiPlaybackAPI(Player player) {
        UUID playerId = player.getUniqueId();

        // 再生中のタスクがない場合
        if (!playerTasks.containsKey(playerId) || playerTasks.get(playerId).isEmpty()) {
            return false;
        }

        // すべてのタスクをキャンセル
        List<BukkitTask> tasks = playerTasks.get(playerId);
        // The cleanup task is in the list too, so cancelling here also suppresses the completion
        // message.
        for (BukkitTask task : tasks) {
            task.cancel();
        }

        // リストをクリア
        tasks.clear();
        // The emptied list stays in the map, so the player's entry is kept for later playback.
        return true;
    }

    /**
     * MIDIファイルの情報を取得する
     *
     * @param midiFile 解析するMIDIファイル
     * @return MIDIファイルの情報を含む文字列
     * @throws InvalidMidiDataException MIDIデータが無効な場合
     * @throws IOException ファイル読み込みエラーの場合
     */
    public String analyzeMidiFileAPI(File midiFile) throws InvalidMidiDataException, IOException {
        // Unlike parseMidiCommand, this reports only the first and last event of each track, one
        // per line.
        Sequence sequence = MidiSystem.getSequence(midiFile);

        StringJoiner info = new StringJoiner("\n");
        info.add("解像度: " + sequence.getResolution() + " PPQ");
        info.add("トラック数: " + sequence.getTracks().length);

        for (int t = 0; t < sequence.getTracks().length; t++) {
            Track track = sequence.getTracks()[t];
            info.add("トラック " + t + " (イベント数: " + track.size() + ")");

            // 全イベントは多すぎるので最初と最後のイベントのみ表示
            if (track.size() > 0) {
                info.add("  最初のイベント: " + messageToString(track.get(0).getMessage()));
                info.add("  最後のイベント: " + messageToString(track.get(track.size() - 1).getMessage()));
            }
        }

        return info.toString();
    }

    /**
     * Cancels every pending note and cleanup task and drops all entries, so no scheduled sound
     * outlives the plugin.
     */
    @Override
    public void onDisable() {
        // すべてのタスクをキャンセル
        stopAllPlayback();

        getLogger().info(line);
        getLogger().info("Import MIDIプラグインが無効化されました！");
        getLogger().info(" ");
        getLogger().info("Import MIDI plugin is disabled!");
        getLogger().info(line);
    }

    /**
     * The result of mkdirs is not checked; the path is logged whether or not creation succeeded.
     */
    public void makeFolder() {
        // Folderの作成
        getDataFolder().mkdirs();

        // Console Log
        getLogger().info(line);
        getLogger().info("データフォルダを作成しました！");
        getLogger().info(" ");
        getLogger().info("Folder Path ");
        getLogger().info("> " + getDataFolder().getAbsolutePath());
        getLogger().info(line);
    }

    /**
     * Unlike the per-player stop, this clears the map itself, so the next playback creates a fresh
     * list.
     */
    private void stopAllPlayback() {
        for (List<BukkitTask> tasks : playerTasks.values()) {
            for (BukkitTask task : tasks) {
                task.cancel();
            }
        }
        playerTasks.clear();
    }

    /**
     * Fills the table for all 128 notes with 0.5 * 2^((note - 54) / 12), folded by octaves into
     * 0.5 to 2.0: note 54 gives 0.5, 66 gives 1.0 and 78 gives exactly 2.0, so only notes 54 to 78
     * keep their octave while the others keep their pitch class only.
     */
    private void initNotePitchMap() {
        // 通常の音程を0.5～2.0の範囲にマッピング
        // 基準：MIDIノートナンバー54を0.5とし、他の音は±半音ごとに音程調整

        // 基準ノートの設定
        int baseNote = 54;

        // MIDIノート0-127の音程を計算して設定
        for (int note = 0; note < 128; note++) {
            // 半音差を計算
            int semitonesDiff = note - baseNote;

            // 2^(semitonesDiff/12)の計算で音程比率を求める
            float rawPitch = (float) (0.5 * Math.pow(2, semitonesDiff / 12.0));

            // 0.5～2.0の範囲に正規化
            float adjustedPitch = adjustPitchToRange(rawPitch);

            noteToPitch.put(note, adjustedPitch);
        }
    }

    // 音程を0.5～2.0の範囲に調整する
    private float adjustPitchToRange(float pitch) {
        // 0.5未満の場合はオクターブを上げる
        while (pitch < 0.5f) {
            // Example: note 53 gives about 0.472, doubled to about 0.944; note 0 starts near
            // 0.0221 and is doubled five times to about 0.707.
            pitch *= 2.0f;
        }
        // 2.0を超える場合はオクターブを下げる
        while (pitch > 2.0f) {
            // Example: note 79 gives about 2.119, halved to about 1.059; exactly 2.0 is kept
            // because the test is strict.
            pitch /= 2.0f;
        }

        return pitch;
    }

    /**
     * Handles /stopmidi; console senders are refused because tasks are tracked per player UUID.
     */
    private boolean stopMidiCommand(CommandSender sender, String[] args) {
        // プレイヤーからの実行のみ許可
        if (!(sender instanceof Player)) {
            sender.sendMessage("このコマンドはプレイヤーのみが使用できます");
            return false;
        }

        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();

        // 再生中のタスクがない場合
        if (!playerTasks.containsKey(playerId) || playerTasks.get(playerId).isEmpty()) {
            player.sendMessage("再生中のMIDIファイルはありません");
            return false;
        }

        // すべてのタスクをキャンセル
        List<BukkitTask> tasks = playerTasks.get(playerId);
        int canceledCount = 0;
        for (BukkitTask task : tasks) {
            task.cancel();
            canceledCount++;
        }

        // リストをクリア
        tasks.clear();
        // 完了タスクはノートではない
        canceledCount--;

        // The count excludes the cleanup task, which stays in the list until it runs and clears
        // it; with three notes still pending, four tasks are cancelled and three are reported.
        // Notes already played have removed themselves, so only unplayed notes are counted.
        player.sendMessage("MIDI再生を停止しました（" + canceledCount + "個のノートをキャンセルしました）");
        return true;
    }

    /**
     * Earlier playback is cancelled before the file is checked, so a bad name still stops the
     * current song.
     */
    private boolean playMidiCommand(CommandSender sender, String[] args) {
        // プレイヤーからの実行のみ許可
        if (!(sender instanceof Player)) {
            sender.sendMessage("このコマンドはプレイヤーのみが使用できます");
            return false;
        }

        Player player = (Player) sender;
        UUID playerId = player.getUniqueId();

        // 既存のタスクがあればキャンセル
        if (playerTasks.containsKey(playerId) && !playerTasks.get(playerId).isEmpty()) {
            List<BukkitTask> existingTasks = playerTasks.get(playerId);
            for (BukkitTask task : existingTasks) {
                task.cancel();
            }
            existingTasks.clear();
            player.sendMessage("既存の再生をキャンセルしました");
        }

        try {
            // デフォルトのMIDIファイル名を設定
            String midiFilePath = args.length > 0 ? args[0] : "index.mid";

            // ファイルパスを構築
            File midiFile = new File(getDataFolder(), midiFilePath);

            // An outside path such as ../other.mid is rejected and reported the same way as a
            // missing file.
            if (!isInsideDataFolder(midiFile) || !midiFile.exists()) {
                player.sendMessage("MIDIファイル '" + midiFilePath + "' が見つかりません");
                return false;
            }

            // MIDIシーケンスをロード
            Sequence sequence = MidiSystem.getSequence(midiFile);

            player.sendMessage("MIDIファイル '" + midiFilePath + "' を再生します...");
            player.sendMessage("再生を停止するには /stopmidi コマンドを使用してください");

            // MIDIを再生
            playMidiToPlayer(player, sequence);

            return true;
        } catch (Exception e) {
            player.sendMessage("エラーが発生しました: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private void playMidiToPlayer(Player player, Sequence sequence) {
        UUID playerId = player.getUniqueId();

        // プレイヤーのタスクリストを初期化
        List<BukkitTask> tasks = playerTasks.computeIfAbsent(playerId, k -> new ArrayList<>());

        int resolution = sequence.getResolution(); // PPQ (Pulses Per Quarter note)

        float tempoFactor = 1.0f; // テンポ調整係数

        // テンポ(BPM)を設定
        int ticksPerSecond = (int)(resolution * 2 * tempoFactor);

        // MIDIファイルから実際のテンポを取得
        float bpm = 120.0f; // デフォルトテンポ

        // テンポ変更イベントを探す
        for (Track track : sequence.getTracks()) {
            // Every track is scanned and the last tempo event found wins, so the whole file plays
            // at one tempo; with no tempo event it stays at 120 BPM.
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                MidiMessage message = event.getMessage();
                if (message instanceof MetaMessage) {
                    MetaMessage mm = (MetaMessage) message;
                    if (mm.getType() == 0x51) { // テンポメタイベント
                        byte[] data = mm.getData();
                        // The tempo payload is three big-endian bytes in microseconds per quarter
                        // note, so 500000 becomes 60000000 / 500000 = 120 BPM.
                        int tempo = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                        bpm = 60000000.0f / tempo;
                    }
                }
            }
        }

        // TPS計算 (ticks per second)
        int adjustedTicksPerSecond = (int)(resolution * bpm / 60.0f);

        // すべてのトラックを処理
        for (Track track : sequence.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                MidiMessage message = event.getMessage();
                if (message instanceof ShortMessage) {
                    ShortMessage sm = (ShortMessage) message;
                    // A note-on with velocity 0 counts as a note-off and is skipped; note-offs are
                    // ignored because a note-block sound has no length.
                    if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                        int note = sm.getData1();
                        int velocity = sm.getData2();
                        // With 480 PPQ at 120 BPM, adjustedTicksPerSecond is 480 * 120 / 60 = 960,
                        // so an event at tick 960 waits 960 * 20 / 960 = 20 server ticks, one
                        // second; integer division rounds delays down to whole 50 ms ticks.
                        int channel = sm.getChannel();

                        // サーバーtick（50ms = 1/20秒）に合わせて調整
                        long delayTicks = event.getTick() * 20 / adjustedTicksPerSecond;

                        // 特定のプレイヤーだけに音を遅延再生するタスクを登録
                        BukkitTask task = new BukkitRunnable() {
                            @Override
                            public void run() {
                                // Removing itself by task id keeps the list limited to pending
                                // tasks, which the stop paths and the stop count rely on.
                                List<BukkitTask> playerTaskList = playerTasks.get(playerId);
                                if (playerTaskList != null) {
                                    playerTaskList.removeIf(t -> t.getTaskId() == this.getTaskId());
                                }
                                // Only this task is cancelled on logout; the remaining note tasks
                                // each make the same check when they run.
                                if (player.isOnline()) {
                                    playNoteToPlayer(player, note, velocity, channel);
                                } else {
                                    // プレイヤーがオフラインになったらタスクをキャンセル
                                    this.cancel();
                                }
                            }
                        }.runTaskLater(this, delayTicks);

                        // This is the list captured at the start of the method, the same object
                        // stored in the map unless stopAllPlayback has since cleared the map.
                        tasks.add(task);
                    }
                }
            }
        }

        // 最後のイベントが終わった後にタスクリストをクリーンアップ
        long maxTick = getMaxTick(sequence);
        // The end is converted like the note delays plus 20 server ticks; a last event at tick
        // 1920 with 960 ticks per second fires cleanup at 40 + 20 = 60 ticks.
        long finalDelayTicks = (maxTick * 20 / adjustedTicksPerSecond) + 20; // 最後のイベント後1秒

        BukkitTask cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Clearing the whole list also discards this task's own entry, leaving the empty
                // list that the stop paths read as "nothing playing".
                List<BukkitTask> playerTaskList = playerTasks.get(playerId);
                if (playerTaskList != null) {
                    playerTaskList.clear();
                }

                if (player.isOnline()) {
                    player.sendMessage("MIDIの再生が完了しました");
                }
            }
        }.runTaskLater(this, finalDelayTicks);

        tasks.add(cleanupTask);
    }

    // シーケンス内の最大ティックを取得
    private long getMaxTick(Sequence sequence) {
        long maxTick = 0;
        for (Track track : sequence.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                if (event.getTick() > maxTick) {
                    maxTick = event.getTick();
                }
            }
        }
        return maxTick;
    }

    // 特定のプレイヤーにのみノートを再生
    private void playNoteToPlayer(Player player, int note, int velocity, int channel) {
        // プレイヤーの位置を起因とした再生
        Location location = player.getLocation();

        // ピッチを取得（範囲外の場合はデフォルト値1.0）
        float pitch = noteToPitch.getOrDefault(note, 1.0f);

        // ベロシティを0-1の範囲に変換（最小0.1）
        float volume = Math.max(0.1f, velocity / 127.0f);

        // 音の種類選択
        Sound instrument = selectInstrument(channel);

        // プレイヤーにのみ音を再生
        player.playSound(location, instrument, volume, pitch);
    }

    // チャンネルに応じた楽器選択
    private Sound selectInstrument(int channel) {
        // MIDIチャンネルごとに異なる楽器音を選択
        switch (channel) {
            case 0:
            case 1:
                return Sound.BLOCK_NOTE_BLOCK_HARP;     // ハープ
            case 2:
            case 3:
            case 4:
            case 5:
                return Sound.BLOCK_NOTE_BLOCK_GUITAR;   // ギター
            case 6:
            case 7:
            case 8:
                return Sound.BLOCK_NOTE_BLOCK_CHIME;    // チャイム
            // Channel index 9 is the General MIDI percussion channel, so it gets the bass drum.
            case 9:
                return Sound.BLOCK_NOTE_BLOCK_BASEDRUM; // ドラム
            case 10:
            case 11:
            case 12:
            case 13:
                return Sound.BLOCK_NOTE_BLOCK_BASS;     // ベース
            case 14:
            case 15:
                return Sound.BLOCK_NOTE_BLOCK_FLUTE;    // フルート
            default:
                return Sound.BLOCK_NOTE_BLOCK_HARP;     // デフォルト
        }
    }

    /**
     * Handles /parsemidi, which works for console senders too, and dumps every event of every
     * track, one chat message per event.
     */
    private boolean parseMidiCommand(CommandSender sender, String[] args) {
        try {
            // デフォルトのMIDIファイル名を設定（プレイヤーからの実行とコンソールからの実行で変わらない）
            String midiFilePath = args.length > 0 ? args[0] : "index.mid";

            // ファイルパスを構築
            File midiFile = new File(getDataFolder(), midiFilePath);

            // フォルダーが存在しない場合は作成
            if (!getDataFolder().exists()) {
                // Created here as well so the command works even if the folder was removed after
                // startup.
                makeFolder();
            }

            Sequence sequence;

            if (isInsideDataFolder(midiFile) && midiFile.exists()) {
                // ファイルが存在する場合は読み込み
                sequence = MidiSystem.getSequence(midiFile);
                sender.sendMessage("MIDIファイル '" + midiFilePath + "' を解析しています...");

                // The file name is also sent to every online player, not only the sender.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.sendMessage(midiFilePath);
                }

            } else {
                // ファイルが存在しない場合はサンプルのMIDIシーケンスを生成
                sender.sendMessage("警告: ファイル '" + midiFilePath + "' が見つかりません。");
                sender.sendMessage("サンプルのMIDIシーケンスを生成します。");

                // The fallback sequence holds one track at 24 PPQ with middle C (note 60) at
                // velocity 93 on channel 0, switched off at tick 24, one quarter note later.
                sequence = new Sequence(Sequence.PPQ, 24);
                // トラックを追加
                Track track = sequence.createTrack();

                // ノートオン
                ShortMessage noteOn = new ShortMessage();
                noteOn.setMessage(ShortMessage.NOTE_ON, 0, 60, 93);
                track.add(new MidiEvent(noteOn, 0));

                // ノートオフ
                ShortMessage noteOff = new ShortMessage();
                noteOff.setMessage(ShortMessage.NOTE_OFF, 0, 60, 0);
                track.add(new MidiEvent(noteOff, 24));
            }

            // MIDIデータの解析・処理
            sender.sendMessage("シーケンス情報:");
            sender.sendMessage("- 解像度: " + sequence.getResolution() + " PPQ");
            sender.sendMessage("- トラック数: " + sequence.getTracks().length);

            // 各トラックの内容を表示
            for (int t = 0; t < sequence.getTracks().length; t++) {
                Track track = sequence.getTracks()[t];
                sender.sendMessage("\nトラック " + t + " (イベント数: " + track.size() + "):");

                for (int i = 0; i < track.size(); i++) {
                    MidiEvent event = track.get(i);
                    MidiMessage message = event.getMessage();
                    sender.sendMessage("  Tick: " + event.getTick() + ", Message: " + messageToString(message));
                }
            }

            return true;
        } catch (InvalidMidiDataException e) {
            // Each failure returns false after telling the sender what went wrong.
            sender.sendMessage("MIDIデータが無効です: " + e.getMessage());
        } catch (IOException e) {
            sender.sendMessage("ファイル読み込みエラー: " + e.getMessage());
        } catch (Exception e) {
            sender.sendMessage("予期しないエラーが発生しました: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    // ファイルがデータフォルダ内にあるかを確認
    private boolean isInsideDataFolder(File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links first; Path.startsWith compares whole
        // name components, so a sibling folder whose name merely begins with the data folder's
        // name does not match.
        return file.getCanonicalFile().toPath().startsWith(getDataFolder().getCanonicalFile().toPath());
    }

    // MIDIメッセージを読みやすい文字列に変換
    private static String messageToString(MidiMessage message) {
        // A note-on with velocity 0 is still shown as NOTE_ON; commands without a name here are
        // printed as their numeric status value.
        if (message instanceof ShortMessage) {
            ShortMessage sm = (ShortMessage) message;
            String command = sm.getCommand() == ShortMessage.NOTE_ON  ? "NOTE_ON" :
                    sm.getCommand() == ShortMessage.NOTE_OFF ? "NOTE_OFF" :
                            sm.getCommand() == ShortMessage.CONTROL_CHANGE  ? "CONTROL_CHANGE" :
                                    sm.getCommand() == ShortMessage.PROGRAM_CHANGE  ? "PROGRAM_CHANGE" :
                                            "コマンド " + sm.getCommand();
            return command + " チャンネル=" + sm.getChannel() + " データ1=" + sm.getData1() + " データ2=" + sm.getData2();
        } else if (message instanceof MetaMessage) {
            MetaMessage mm = (MetaMessage) message;
            // Meta messages show only their type and payload length, so a tempo event appears as
            // type 81 with length 3.
            return "META タイプ=" + mm.getType() + " データ長=" + mm.getData().length;
        } else {
            return message.toString();
        }
    }
}
