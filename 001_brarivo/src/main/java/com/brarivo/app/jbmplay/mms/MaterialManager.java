/*
 * Caches materials built from binary data in two tiers, each keyed by a comparable key. load
 * registers a placeholder entry in LOADING state and submits a task to the data pool; that task
 * reads bytes through loadData and then submits a task to the material pool, which calls
 * createMaterial and marks the entry LOADED. Entries live in four structures kept in step under
 * the manager's monitor: a list addressed by each entry's index, a key map, a group map of list
 * indices, and a priority map ordered from least to most recently requested. After each build,
 * lock change or capacity change, eviction walks that order and frees materials, then data, from
 * entries that are neither loading nor locked; an entry left holding neither is removed. Where
 * both monitors are held, the manager's is taken before an entry's.
 */
package com.brarivo.app.jbmplay.mms;

import com.brarivo.lib.util.Assertion;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

/**
 * マテリアル（オブジェクト）をキャッシュしてマネージメントするクラスです。<br>
 *
 * <p>{@link #start(StartOption)}メソッドを呼び出すと、マテリアルマネージャを起動します。
 * マテリアルマネージャでは、以下の単位でデータをキャッシュします。
 *
 * <ul>
 *   <li>データ：マテリアルはバイナリデータから作成します</li>
 *   <li>マテリアル：マテリアルマネージャで作成する目的のマテリアルです</li>
 * </ul>
 *
 * <p>マテリアルのキャッシュは、以下の手順で行われます。
 * <ul>
 *   <li>{@link #load(Comparable, LoadOption)}メソッドに渡されたキーで、キャッシュされているかを判定します</li>
 *   <li>キャッシュされている場合は、当該のマテリアルを返却します</li>
 *   <li>キャッシュされていない場合は、内部でデータ取得スレッドを動かし、
 *       次のように非同期でデータとマテリアルをキャッシュします</li>
 *   <ul>
 *     <li>データ取得スレッドにより、{@link #loadData(Comparable, LoadOption)}が呼び出されます</li>
 *     <li>返却されたデータを保存してマテリアル作成スレッドを動かします</li>
 *     <li>マテリアル作成スレッドにより、{@link #createMaterial(Comparable, ByteBuffer)}が呼び出されます</li>
 *     <ul>
 *       <li>返却されたマテリアルを保存します</li>
 *     </ul>
 *   </ul>
 * </ul>
 *
 * <p>マテリアルは有限のキャパシティ内にキャッシュされます。キャッシュ対象のサイズがキャパシティを
 * 超過する場合、最近ロードを要求されていないものから順にエビクションします。
 * ロード中のマテリアルとロックされたマテリアルはエビクションの対象外です。</p>
 */
public abstract class MaterialManager<KT extends Comparable<KT>, MT, MC extends Material<KT, MT>> {
    /**
     * Each entry sits in the slot given by its index field. Removal moves the last entry into the
     * freed slot, so list order is not load order.
     */
    private ArrayList<MC>                           mMaterials;           // マテリアル
    private HashMap<KT, MC>                         mKeyMap;              // キー
    /**
     * Maps a group key to the sorted list indices of its members. Entries without a group share
     * the key that groupKey returns for null. A set is dropped once it empties.
     */
    private HashMap<String, Set<Integer>>           mGroupMap;            // グループ
    /**
     * Ascending keys run from least to most recently requested, because every request gives the
     * entry a key one above the current largest. Eviction walks this map in that order.
     */
    private TreeMap<Integer, MC>                    mPriorityMap;         // 優先順位
    private StartOption                             mStartOption;         // 開始時のオプション
    private long                                    mDataCapacity;        // 非同期の変更に備えてミューテックスの範囲内で参照
    private long                                    mMaterialCapacity;    // 非同期の変更に備えてミューテックスの範囲内で参照
    private ExecutorService                         mLoadDataExecutor;
    private ExecutorService                         mCreateMaterialExecutor;
    private AtomicLong                              mDataLoaderCounter;
    private AtomicLong                              mMaterialCreatorCounter;
    /**
     * Running total of dataSize over entries that hold data. It is raised in loadDataMain and
     * lowered in disposeMain.
     */
    private AtomicLong                              mUsedData;
    /**
     * Running total of materialSize over entries that hold a material. It is raised in
     * createMaterialMain and lowered in disposeMain.
     */
    private AtomicLong                              mUsedMaterial;
    private AtomicLong                              mCountCacheHitData;
    private AtomicLong                              mCountCacheHitMaterial;
    private AtomicLong                              mCountCalledDataLoader;
    private AtomicLong                              mCountCalledMaterialCreator;
    private boolean                                 mRunning;
    /**
     * Equals the combined thread count of both pools, so stop can take every permit to wait for
     * all running tasks.
     */
    private int                                     mNumTask               = 0;       // タスク数
    private Semaphore                               mSemPermitTask         = null;    // タスク数の資源管理



    /**
     * キャッシュを始動します。<br>
     *
     * @param option 開始オプション
     */
    public void start(StartOption option) {
        // Arguments are checked before the monitor is taken, so a rejected option leaves the
        // manager unchanged.
        Assertion.assertArgNotNull(option, "option");
        Assertion.assertArgNotNull(option.dataLoaderName, "option.dataLoaderName");
        Assertion.assertArg(option.numDataLoaderTask >= 0, "option.numDataLoaderTask", option.numDataLoaderTask);
        Assertion.assertArg(option.dataCapacity >= 0, "option.dataCapacity", option.dataCapacity);
        Assertion.assertArgNotNull(option.materialCreatorName, "option.materialCreatorName");
        Assertion.assertArg(option.numMaterialCreatorTask >= 0, "option.numMaterialCreatorTask", option.numMaterialCreatorTask);
        Assertion.assertArg(option.materialCapacity >= 0, "option.materialCapacity", option.materialCapacity);

        synchronized (this) {
            // A second start without a stop in between throws here.
            assertIsNotRunning();

            // 格納領域
            mMaterials    = new ArrayList<>();
            mKeyMap       = new HashMap<>();
            mGroupMap     = new HashMap<>();
            mPriorityMap  = new TreeMap<>();

            // オプション、スレッドプール、カウンタを初期化し、最後に稼働中にする
            mStartOption            = option;
            mDataCapacity           = mStartOption.dataCapacity;
            mMaterialCapacity       = mStartOption.materialCapacity;
            mDataLoaderCounter      = new AtomicLong(0);
            mMaterialCreatorCounter = new AtomicLong(0);
            // The thread factory names threads as the given base name, a hyphen and a per-pool
            // counter, so the first data loader thread ends in 1.
            mLoadDataExecutor       = Executors.newFixedThreadPool(mStartOption.numDataLoaderTask, r -> newThread(r, mStartOption.dataLoaderName, mDataLoaderCounter));
            mCreateMaterialExecutor = Executors.newFixedThreadPool(mStartOption.numMaterialCreatorTask, r -> newThread(r, mStartOption.materialCreatorName, mMaterialCreatorCounter));
            mUsedData             = new AtomicLong(0);
            mUsedMaterial         = new AtomicLong(0);
            mCountCacheHitData    = new AtomicLong(0);
            mCountCacheHitMaterial = new AtomicLong(0);
            mCountCalledDataLoader     = new AtomicLong(0);
            mCountCalledMaterialCreator = new AtomicLong(0);
            // Public methods other than isRunning assert this flag, so they throw until this point
            // is reached.
            mRunning                = true;

            // タスクのスレッド数上限をセマフォで制御
            mNumTask       = mStartOption.numDataLoaderTask + mStartOption.numMaterialCreatorTask;
            // One permit per pool thread. Each task holds a permit while it runs, and stop takes
            // all permits to know that no task is running.
            mSemPermitTask = new Semaphore(mNumTask);
        }
    }



    /**
     * キャッシュを停止します。<br>
     * <p>本メソッドの呼び出しはブロッキングされます。実行中のタスクの完了を待機した後、
     * キャッシュしていたマテリアルとデータをすべて廃棄します。</p>
     */
    public void stop() {
        // The semaphore is copied under the monitor but awaited outside it, so that running tasks
        // can still enter the monitor to finish and release their permits.
        Semaphore  semPermitTask = null;
        int        numTask       = 0;

        synchronized (this) {
            assertIsRunning();

            // セマフォインスタンスとスレッド数をミューテックス範囲内で参照（後続の停止待機の中で利用）
            semPermitTask = mSemPermitTask;
            numTask       = mNumTask;
        }

        // タスク完了を待機
        try {
            // Blocks until every running task has released its permit. An interrupt ends the wait
            // early, and disposal below proceeds anyway.
            semPermitTask.acquire(numTask);
        } catch (InterruptedException e) { /* ignore */ }

        // データを破棄
        synchronized (this) {
            assertIsRunning();

            int         numMaterial = mMaterials.size();
            MC          mc          = null;

            // Walking from the end means each entry is the tail when it is disposed, so
            // updateStatus removes it without moving another entry into its slot.
            for (int i = numMaterial - 1; i >= 0; i--) {
                mc = mMaterials.get(i);
                synchronized (mc) {
                    // With both flags set, disposeMain clears material and data, so every entry
                    // ends DISPOSED and leaves every map.
                    disposeMain(mc, true, true);
                }
            }

            // 格納領域を破棄
            mMaterials   = null;
            mKeyMap      = null;
            mGroupMap    = null;
            mPriorityMap = null;

            // スレッドプールを破棄
            mLoadDataExecutor.shutdown();
            mLoadDataExecutor = null;
            mCreateMaterialExecutor.shutdown();
            mCreateMaterialExecutor = null;
            mDataLoaderCounter      = null;
            mMaterialCreatorCounter = null;

            // キャパシティを破棄
            mDataCapacity     = 0;
            mMaterialCapacity = 0;

            // 使用領域とカウンタ数を破棄
            mUsedData    = null;
            mUsedMaterial = null;
            mCountCacheHitData = null;
            mCountCacheHitMaterial = null;
            mCountCalledDataLoader     = null;
            mCountCalledMaterialCreator = null;

            // 停止中のフラグを更新
            mRunning = false;

            // 獲得した許可を返却し、セマフォの参照を破棄
            mSemPermitTask.release(mNumTask);
            mSemPermitTask = null;
            mNumTask       = 0;
        }
    }



    /**
     * キャッシュが稼働中か判定します。<br>
     */
    public boolean isRunning() {
        return mRunning;
    }



    /**
     * 起動中のキャッシュから、{@link #load(Comparable, LoadOption)}メソッド
     * でロード済みのマテリアルを取得します。<br>
     * <p>管理下にないキーの場合、{@code null}を返却します。</p>
     *
     * @param key キー
     * @throws IllegalArgumentException keyがnull
     */
    public MC get(KT key) {
        synchronized (this) {
            assertIsRunning();
            Assertion.assertArgNotNull(key, "key");
            // Returns the entry in whatever state it is in. A LOADING entry is returned too, and
            // its material field may still be null.
            return mKeyMap.get(key);
        }
    }



    /**
     * キャッシングするデータのキャパシティを取得します。<br>
     *
     * @return データのキャパシティ（バイト単位）
     */
    public long getDataCapacity() {
        synchronized (this) {
            assertIsRunning();
            return mDataCapacity;
        }
    }



    /**
     * キャッシングするデータのキャパシティを変更します。<br>
     * <p>変更後のキャパシティに対して、キャッシュしているデータのサイズが大きい場合、
     * データのエビクションを行います。</p>
     *
     * @param dataCapacity キャッシングするデータのキャパシティ（設定可能な値の範囲：{@code dataCapacity >= 0}）
     * @throws IllegalArgumentException dataCapacityに負数が指定された場合
     */
    public void setDataCapacity(long dataCapacity) {
        synchronized (this) {
            assertIsRunning();
            // Only data is evicted here. Materials keep their own limit, and entries that still
            // hold a material stay LOADED after losing their data.
            Assertion.assertArg(dataCapacity >= 0, "dataCapacity is negative: %d", dataCapacity);

            // データのキャパシティのみを更新
            mDataCapacity = dataCapacity;

            // データのエビクション
            cacheEvictionData();
        }
    }



    /**
     * 使用中のデータのサイズを取得します。<br>
     *
     * @return 使用中のデータのサイズ（バイト単位）
     */
    public long getDataUsed() {
        synchronized (this) {
            assertIsRunning();
            return mUsedData.get();
        }
    }



    /**
     * キャッシングするマテリアルのキャパシティを取得します。<br>
     *
     * @return キャッシングするマテリアルのキャパシティ（バイト単位）
     */
    public long getMaterialCapacity() {
        synchronized (this) {
            assertIsRunning();
            return mMaterialCapacity;
        }
    }



    /**
     * キャッシングするマテリアルのキャパシティを変更します。<br>
     * <p>変更後のキャパシティに対して、キャッシュしているマテリアルのサイズが大きい場合、
     * マテリアルのエビクションを行います。</p>
     *
     * @param materialCapacity キャッシングするマテリアルのキャパシティ（設定可能な値の範囲：{@code materialCapacity >= 0}）
     * @throws IllegalArgumentException materialCapacityに負数が指定された場合
     *
     * @see #setDataCapacity(long)
     */
    public void setMaterialCapacity(long materialCapacity) {
        synchronized (this) {
            assertIsRunning();
            Assertion.assertArg(materialCapacity >= 0, "materialCapacity is negative: %d", materialCapacity);

            // Evicting a material leaves an entry that still holds data as CACHED, and an entry
            // without data is removed.
            mMaterialCapacity = materialCapacity;

            // マテリアルのエビクション
            cacheEvictionMaterial();
        }
    }



    /**
     * 使用中のマテリアルのサイズを取得します。<br>
     *
     * @return 使用中のマテリアルのサイズ（バイト単位）
     */
    public long getMaterialUsed() {
        synchronized (this) {
            assertIsRunning();
            return mUsedMaterial.get();
        }
    }



    /**
     * 当該のキーに対応するマテリアルをプロキシーとして返却し、マテリアルをロードします。<br>
     * <p>マテリアルがすでに管理下にある場合、そのマテリアルを返却し、優先順位を最新にします。
     * データのみキャッシュされている場合は、非同期でマテリアルを作成します。</p>
     * <p>管理下にない場合、本メソッド内で次の動作をします。
     *   <ol>
     *     <li>{@link #newMaterial(Comparable, LoadOption)}メソッドを使って、当該のキーに対応する
     *         {@link Material}型のインスタンスを生成します</li>
     *     <li>データをロードしてキャッシングするタスクを起動します</li>
     *     <li>生成したマテリアルをプロキシーとして返却します</li>
     *   </ol>
     * </p>
     *
     * @param key キー
     * @param option ロードオプション
     * @return マテリアルのプロキシー
     * @throws IllegalArgumentException keyがnull、もしくはoptionがnull。<br>または、
     *     option.groupNameに空のグループ名が指定された場合
     */
    public MC load(KT key, LoadOption option) {
        synchronized (this) {
            assertIsRunning();
            Assertion.assertArgNotNull(key, "key");
            Assertion.assertArgNotNull(option, "option");
            // groupKey files a null group under the empty string, so an empty name is rejected to
            // keep named groups apart from ungrouped entries.
            Assertion.assertArg(Objects.isNull(option.groupName) || !option.groupName.isEmpty(), "Empty group");

            // A null result means the key is unknown or its entry was removed after disposal, and
            // the branch below starts a fresh load.
            MC mc = mKeyMap.get(key);

            if (Objects.isNull(mc)) {
                // 新規のマテリアルを生成
                MC newMc       = newMaterial(key, option);
                // The new entry is appended, so its index equals the list size before the add.
                newMc.index    = mMaterials.size();
                // One above the current largest key, so this entry becomes the most recently
                // requested. For example, keys {0, 1, 4} give 5, and an empty map gives 0.
                newMc.priority = mPriorityMap.isEmpty() ? 0 : (mPriorityMap.lastKey() + 1);
                newMc.groupName = option.groupName;
                newMc.key      = key;
                newMc.data     = null;
                newMc.dataSize = 0;
                newMc.timeLoadDataNanos = 0;
                newMc.material = null;
                newMc.materialSize = 0;
                newMc.timeCreateMaterialNanos = 0;
                newMc.status   = Material.Status.LOADING;
                // An absent lock option means unlocked for a new entry. In updateMaterialWhenLoad,
                // an absent lock keeps the entry's current lock instead.
                newMc.lock     = Objects.requireNonNullElse(option.lock, false);
                newMc.exception = null;

                // 管理領域に登録（廃棄時にupdateStatus()で削除）
                mMaterials.add(newMc);
                mKeyMap.put(key, newMc);
                mPriorityMap.put(newMc.priority, newMc);
                groupAdd(newMc);

                // 非同期でデータをロード
                taskRunner(mLoadDataExecutor, newMc, () -> loadDataMain(newMc, option));
                mCountCalledDataLoader.incrementAndGet();

                return newMc;
            }

            // 本メソッドの後処理でエビクション処理を実行するかのフラグ
            boolean  needCacheEviction = false;

            // The entry monitor is taken inside the manager monitor, matching the order used by
            // taskRunner's failure path and by eviction.
            synchronized (mc) {
                switch (mc.status) {
                case LOADING:   // 既にLOADING中であるため後処理不要
                    break;

                case LOADED:
                    // 優先順位を更新
                    needCacheEviction = updateMaterialWhenLoad(mc, option);    // ※ロックの解除があった場合にエビクション実行
                    mCountCacheHitMaterial.incrementAndGet();
                    break;

                case CACHED:
                    // 優先順位を更新
                    updateMaterialWhenLoad(mc, option);

                    // キャッシュ済みのデータから非同期でマテリアルを作成
                    mc.status = Material.Status.LOADING;
                    // The creation task is given the cached data, so loadData is not called again
                    // for this key.
                    taskRunner(mCreateMaterialExecutor, mc, () -> createMaterialMain(mc, mc.data));
                    mCountCalledMaterialCreator.incrementAndGet();
                    mCountCacheHitData.incrementAndGet();
                    break;

                default:
                    {
                        // エラーや廃棄済みのマテリアルは管理領域に残らないはず
                        String msg = "BUG! Found error or disposed material in list: key=%s".formatted(key);
                        // Only LOADING, LOADED and CACHED entries are expected in the key map.
                        // updateStatus removes DISPOSED entries, and the failure path replaces
                        // ERROR with DISPOSED.
                        throw new IllegalStateException(msg);
                    }
                }
            }

            // 処理内でロックを解除する場合に備え、最後にキャッシュのエビクションを実行
            if (needCacheEviction) {
                // Runs after the entry monitor is released, because eviction takes entry monitors
                // itself.
                cacheEviction();
            }
            return mc;
        }
    }



    /**
     * ロード処理中のマテリアルのロード処理をキャンセルします。<br>
     * <p>キャンセルに成功すると、{@code true}を返却します。</p>
     * <p>キャンセルしたマテリアルは、保持しているデータ・マテリアルに応じた状態になります。
     * どちらも保持していない場合は廃棄済みとなり、管理下から削除されます。</p>
     *
     * @param key キー
     * @return ロード処理中のキャンセルに成功した場合、{@code true}を返却する。
     *     ロード処理中でない場合、または管理下にない場合は{@code false}を返却する。
     * @throws IllegalArgumentException keyがnull
     */
    public boolean cancel(KT key) {
        synchronized (this) {
            assertIsRunning();
            Assertion.assertArgNotNull(key, "key");
            return cancelMain(key);
        }
    }



    /**
     * マテリアルのグループを指定して当該のマテリアルのロード処理をキャンセルします。<br>
     * <p>キャンセルに成功したマテリアルの数を返却します。</p>
     *
     * @param groupName マテリアルのグループ名
     * @return キャンセルに成功したマテリアル数
     *
     * @see #cancel(Comparable)
     */
    public int cancelByGroup(String groupName) {
        synchronized (this) {
            assertIsRunning();

            int                 numCanceled = 0;
            // A null group name looks up the ungrouped entries, so cancelByGroup(null) cancels the
            // loads of entries without a group.
            Set<Integer>        groupSet    = mGroupMap.get(groupKey(groupName));

            if (Objects.nonNull(groupSet)) {
                // Keys are copied first, because cancelMain can remove entries, which moves the
                // tail entry and changes the group sets being read.
                List<KT>        keys = groupSet.stream().map(index -> mMaterials.get(index).key).toList();
                for (KT key: keys) {
                    numCanceled += (cancelMain(key) ? 1 : 0);
                }
            }
            return numCanceled;
        }
    }



    /**
     * 当該のキーを持つマテリアルのロックの状態を変更します。<br>
     * <p>当該のキーを持つマテリアルが存在する場合、trueを返却します。</p>
     *
     * @param key  キー
     * @param lock trueを指定した場合、ロックする。falseを指定した場合、ロック解除をする。
     * @throws IllegalArgumentException keyがnull
     */
    public boolean setLock(KT key, boolean lock) {
        synchronized (this) {
            // byKey asserts that the manager is running and that the key is non-null. The result
            // is true exactly when the key is known, even if the lock value does not change.
            boolean         ret = Objects.nonNull(byKey(key, mc -> mc.lock = lock));
            // Runs even when locking, in which case nothing newly becomes evictable. After an
            // unlock, entries over capacity are freed before this method returns.
            cacheEviction();    // アンロックしたマテリアルのエビクション処理
            return ret;
        }
    }



    /**
     * 当該のグループ名が設定されたマテリアルのロックの状態を変更します。<br>
     * <p>ロック状態を変更したマテリアルの数を返します。</p>
     *
     * @param groupName グループ名
     * @param lock trueを指定した場合、ロックする。falseを指定した場合、ロック解除をする。
     *
     * @see #setLock(Comparable, boolean)
     */
    public int setLockByGroup(String groupName, boolean lock) {
        synchronized (this) {
            // The count is the number of group members visited, whether or not their lock value
            // changed. An unknown group gives 0.
            List<MC>        changed = byGroup(groupName, mc -> mc.lock = lock);
            cacheEviction();
            return changed.size();
        }
    }



    /**
     * 当該のキーを持つマテリアルを即座に廃棄します。<br>
     * <p>当該のキーを持つマテリアルが見つかった場合、廃棄したマテリアルを返却します。
     * 見つからなかった場合、{@code null}を返却します。</p>
     *
     * @param key キー
     * @param removeCache キャッシングしているデータも破棄する場合、{@code true}を指定
     * @throws IllegalArgumentException keyがnull
     *
     * @see #disposeAll(boolean)
     * @see #disposeByGroup(String, boolean)
     */
    public MC dispose(KT key, boolean removeCache) {
        synchronized (this) {
            // A material is always dropped. With removeCache false, an entry that holds data stays
            // CACHED and remains managed. The entry is returned in both cases.
            return byKey(key, mc -> disposeMain(mc, true, removeCache));
        }
    }



    /**
     * 当該のグループ名を持つマテリアルを即座に廃棄します。<br>
     * <p>本メソッドで廃棄したマテリアルの一覧を返却します。該当するマテリアルがない場合、
     * 空のリストを返却します。</p>
     *
     * @param groupName グループ名
     * @param removeCache キャッシングしているデータも破棄する場合、{@code true}を指定
     * @return 廃棄したマテリアル
     *
     * @see #dispose(Comparable, boolean)
     * @see #disposeAll(boolean)
     */
    public List<MC> disposeByGroup(String groupName, boolean removeCache) {
        synchronized (this) {
            // An unknown group returns an empty list. The returned entries may already have been
            // removed from management.
            return byGroup(groupName, mc -> disposeMain(mc, true, removeCache));
        }
    }



    /**
     * 管理下のすべてのマテリアルを廃棄します。<br>
     * <p>本メソッドで廃棄したマテリアルの一覧を返却します。</p>
     *
     * @param removeCache キャッシングしているデータも破棄する場合、{@code true}を指定
     * @return すべてのマテリアルのリスト
     *
     * @see #dispose(Comparable, boolean)
     * @see #disposeByGroup(String, boolean)
     */
    public List<MC> disposeAll(boolean removeCache) {
        synchronized (this) {
            // Runs on a copy of the list, because each disposal can shrink or reorder the live
            // list.
            return byAll(mc -> disposeMain(mc, true, removeCache));
        }
    }



    /**
     * 管理下のマテリアルのリストを返却します。<br>
     * <p>返却されるリストは、本メソッドの呼び出し時点の変更不可のコピーです。</p>
     *
     * @return マテリアルのリスト
     */
    public List<MC> materials() {
        synchronized (this) {
            assertIsRunning();
            // An unmodifiable copy, so later loads and removals do not show in it. The entries
            // themselves are the live objects.
            return List.copyOf(mMaterials);
        }
    }



    /**
     * 現在のマテリアルの集合のストリームをマッピング関数に渡し、その戻り値を返却します。<br>
     * <p>マッピング関数は同期区間内で呼び出されます。ストリームはマッピング関数の中で処理して下さい。</p>
     *
     * @param streamer マテリアルのストリームを適用するマッピング
     * @return マッピング関数の戻り値
     * @throws IllegalArgumentException streamerがnull
     */
    public <SR> SR stream(Function<Stream<MC>, SR> streamer) {
        synchronized (this) {
            assertIsRunning();
            Assertion.assertArgNotNull(streamer, "streamer");
            // The stream reads the live list and is only valid while this monitor is held, so
            // streamer must consume it before returning.
            return streamer.apply(mMaterials.stream());
        }
    }



    /**
     * 当該のグループ名を持つマテリアルの集合のストリームをマッピング関数に渡し、その戻り値を返却します。<br>
     * <p>グループ名に対応するマテリアルが一つもない場合、空のストリームを渡します。</p>
     *
     * @see #stream(Function)
     */
    public <SR> SR stream(String groupName, Function<Stream<MC>, SR> streamer) {
        synchronized (this) {
            assertIsRunning();
            Assertion.assertArgNotNull(streamer, "streamer");
            String                  groupKey = groupKey(groupName);
            // Group sets are TreeSets, so entries stream in ascending list index order. An unknown
            // group yields an empty stream.
            Set<Integer>            groupSet = mGroupMap.getOrDefault(groupKey, Collections.emptySet());
            return streamer.apply(groupSet.stream().map(mMaterials::get));
        }
    }



    /**
     * 現在の統計情報のスナップショットを取得します。<br>
     *
     * @return 統計情報
     */
    public MaterialStatistics snapshotStatistics() {
        synchronized (this) {
            assertIsRunning();

            boolean                 empty = mMaterials.isEmpty();
            HashSet<String>         groups = new HashSet<>();
            long                    sumTmLoadData = 0;
            long                    sumTmCreateMaterial = 0;
            MaterialStatistics      stat = new MaterialStatistics();

            stat.timeStatisticsMillis       = System.currentTimeMillis();
            // Seeding with Long.MAX_VALUE lets the first entry with data replace it. If entries
            // exist but none holds data, the minimum stays Long.MAX_VALUE. The same applies to the
            // material minimum.
            stat.timeLoadDataMinNanos       = empty ? 0 : Long.MAX_VALUE;
            stat.timeLoadDataMaxNanos       = 0;
            stat.timeCreateMaterialMinNanos = empty ? 0 : Long.MAX_VALUE;
            stat.timeCreateMaterialMaxNanos = 0;
            stat.countCalledDataLoader      = mCountCalledDataLoader.get();
            stat.countCalledMaterialCreator = mCountCalledMaterialCreator.get();
            stat.countCacheHitData          = mCountCacheHitData.get();
            stat.countCacheHitMaterial      = mCountCacheHitMaterial.get();
            stat.sizeDataUsed               = mUsedData.get();
            stat.sizeMaterialUsed           = mUsedMaterial.get();
            stat.numTotal                   = mMaterials.size();
            stat.numCachedData              = 0;
            stat.numLoaded                  = 0;
            stat.numLocked                  = 0;

            // マテリアルごとに集計
            for (MC mc: mMaterials) {
                synchronized (mc) {
                    stat.numLocked += (mc.lock ? 1 : 0);
                    if (Objects.nonNull(mc.data)) {
                        stat.numCachedData++;
                        stat.timeLoadDataMinNanos = Math.min(stat.timeLoadDataMinNanos, mc.timeLoadDataNanos);
                        stat.timeLoadDataMaxNanos = Math.max(stat.timeLoadDataMaxNanos, mc.timeLoadDataNanos);
                        sumTmLoadData += mc.timeLoadDataNanos;
                    }
                    if (Objects.nonNull(mc.material)) {
                        stat.numLoaded++;
                        stat.timeCreateMaterialMinNanos = Math.min(stat.timeCreateMaterialMinNanos, mc.timeCreateMaterialNanos);
                        stat.timeCreateMaterialMaxNanos = Math.max(stat.timeCreateMaterialMaxNanos, mc.timeCreateMaterialNanos);
                        sumTmCreateMaterial += mc.timeCreateMaterialNanos;
                    }
                    if (Objects.nonNull(mc.groupName)) {
                        groups.add(mc.groupName);
                    }
                }
            }

            // 平均値とグループ数
            stat.timeLoadDataAvgNanos       = (stat.numCachedData == 0) ? 0 : (sumTmLoadData / stat.numCachedData);
            stat.timeCreateMaterialAvgNanos = (stat.numLoaded == 0) ? 0 : (sumTmCreateMaterial / stat.numLoaded);
            stat.numGroup                   = groups.size();
            return stat;
        }
    }



    /**
     * マテリアルクラスを継承したインスタンスを生成します。<br>
     *
     * @param key キー
     * @param option ロードオプション
     * @return {@link Material}クラスから派生したクラスのインスタンス
     */
    protected abstract MC newMaterial(KT key, LoadOption option);



    /**
     * キャッシュに格納するバイナリデータをロードします。<br>
     * <p>キーに対応するバイナリデータを返却します。{@code null}を返却した場合はエラーとして扱います。</p>
     *
     * @param key マテリアルを取得するためのキー
     * @param option ロードオプション
     * @return バイナリデータ
     * @throws IOException ロード時にI/O例外が発生した場合
     */
    protected abstract ByteBuffer loadData(KT key, LoadOption option) throws IOException;



    /**
     * データのサイズを計算します。<br>
     * <p>負数を返却した場合、データはキャッシュされません。</p>
     *
     * @param key キー
     * @param option ロードオプション
     * @param data 本来キャッシュするバイナリデータ
     * @return データのサイズ。算出できない場合、負数を指定
     *
     * @see #computeMaterialSize(ByteBuffer, Object)
     */
    protected abstract long computeDataSize(KT key, LoadOption option, ByteBuffer data);


    /**
     * 当該のデータに対応するマテリアルを作成します。<br>
     * <p>{@code null}を返却した場合はエラーとして扱います。</p>
     *
     * @param key マテリアルを取得するためのキー
     * @param data バイナリデータ
     * @return データに対応するマテリアル
     * @throws IOException マテリアルの作成中にI/O例外が発生した場合
     */
    protected abstract MT createMaterial(KT key, ByteBuffer data) throws IOException;



    /**
     * マテリアルのサイズを計算します。<br>
     * <p>負数を返却した場合、サイズは0として扱います。</p>
     *
     * @param data バイナリデータ
     * @param material 本来キャッシュするマテリアル
     * @return マテリアルのサイズ
     *
     * @see #computeDataSize(Comparable, LoadOption, ByteBuffer)
     */
    protected abstract long computeMaterialSize(ByteBuffer data, MT material);



    /**
     * 当該のマテリアルを廃棄します。<br>
     *
     * @param material 廃棄するマテリアル
     */
    protected abstract void disposeMaterial(MT material);



    /**
     * マテリアルのロード時の動作をします。<br>
     *
     * @return ロック状態からアンロックした場合、true
     */
    private boolean updateMaterialWhenLoad(MC mc, LoadOption option) {
        // 優先順位を最大値に再割り当て
        mPriorityMap.remove(mc.priority);
        // The old lock value is captured before option.lock may overwrite it, so that an unlock
        // can be detected.
        boolean             lockBefore = mc.lock;
        // The entry's own key is removed first. For example, with keys {0, 3, 5} and this entry at
        // 5, the remaining largest key is 3, so the entry gets 4.
        mc.priority = mPriorityMap.isEmpty() ? 0 : (mPriorityMap.lastKey() + 1);
        // The entry is taken out of its old group before its name changes, because groupRemove
        // looks up the set by the current name. A reload with a null group moves the entry to the
        // ungrouped set.
        groupRemove(mc);
        mc.groupName = option.groupName;
        groupAdd(mc);
        // A null lock option keeps the current lock. A non-null value replaces it.
        mc.lock = Objects.requireNonNullElse(option.lock, mc.lock);
        mPriorityMap.put(mc.priority, mc);

        // ロックが解除された場合はエビクションが必要
        return lockBefore && ! mc.lock;
    }



    /**
     * ロードのタスクを実行します。<br>
     * セマフォで並行処理数を制限します。
     */
    private void taskRunner(ExecutorService execService, MC mc, Callable<Void> task) {
        // Inside the lambda, this refers to the manager, so the failure path below locks the
        // manager monitor before the entry monitor.
        execService.submit(() -> {
            // 許可を取得できない場合（停止処理中など）は処理をしない
            if (! mSemPermitTask.tryAcquire(1)) {
                return;
            }

            try {
                // A failure is handled below; Callable is used so that the task bodies can throw
                // IOException.
                task.call();
            } catch (Throwable e) {
                synchronized (this) {
                    synchronized (mc) {
                        // 例外発生時には、当該のマテリアルをマテリアル・データともに廃棄する
                        mc.exception = e;
                        if (mc.status != Material.Status.DISPOSED) {
                            mc.status = Material.Status.ERROR;
                            // Both material and data are cleared, so updateStatus immediately
                            // replaces ERROR with DISPOSED and removes the entry from management.
                            disposeMain(mc, true, true);
                        }
                    }
                }
            } finally {
                // タスクの完了時点で許可を返却
                mSemPermitTask.release(1);
            }
        });
    }



    /**
     * バイナリデータのロード処理を実行します。<br>
     *
     * @return 常にnull
     * @throws IOException ロード処理に失敗した場合にスローします
     */
    private Void loadDataMain(MC mc, LoadOption option) throws Exception {
        // The entry monitor is held across loadData, so other calls on this entry that synchronize
        // on it wait for the I/O to finish.
        synchronized (mc) {
            // A cancel or disposal between submission and this point changes the status, so the
            // task returns without loading.
            if (mc.status != Material.Status.LOADING) {
                return null;    // 処理キャンセルされたものはスキップ
            } else if (Objects.nonNull(mc.data) || Objects.nonNull(mc.material)) {
                return null;    // ロード済みのものはスキップ
            }

            // データのロードを実行
            long                loadTimeNanos = System.nanoTime();
            ByteBuffer          data = loadData(mc.key, option);
            if (Objects.isNull(data)) {
                // Thrown into taskRunner, which disposes the entry and records this exception on
                // it.
                throw new IOException("Returned null data from data loader: key=%s".formatted(mc.key));
            }

            // データのキャッシュ
            long                dataSize = computeDataSize(mc.key, option, data);
            // The measured time covers both loadData and computeDataSize.
            mc.timeLoadDataNanos = System.nanoTime() - loadTimeNanos;
            // A negative size leaves the data uncached and uncounted, but the creation task below
            // still receives it through the captured local variable.
            if (dataSize >= 0) {
                // データのサイズが取得できない場合、本インスタンスに登録しない
                mc.data = data;
                mc.dataSize = dataSize;
                mUsedData.addAndGet(dataSize);
            }

            // 非同期でマテリアル作成するタスクを起動
            taskRunner(mCreateMaterialExecutor, mc, () -> createMaterialMain(mc, data));
            mCountCalledMaterialCreator.incrementAndGet();
        }

        return null;
    }



    /**
     * マテリアルの生成処理を実行します。<br>
     *
     * @return 常にnull
     * @throws IOException 生成処理に失敗した場合にスローします
     */
    private Void createMaterialMain(MC mc, ByteBuffer data) throws Exception {
        // マテリアルを生成
        synchronized (mc) {
            // A cancel between submission and this point leaves a non-LOADING status, so no
            // material is built.
            if (mc.status != Material.Status.LOADING) {
                return null;    // 処理キャンセルされたものはスキップ
            } else if (Objects.nonNull(mc.material)) {
                return null;    // 作成済みのものはスキップ
            }

            long                creTimeNanos = System.nanoTime();
            // The data comes from the parameter, not from mc.data, so it can be data that was
            // never cached because its size was negative.
            MT                  material = createMaterial(mc.key, data);
            if (Objects.isNull(material)) {
                throw new IOException("Returned null material from material creator: key=%s".formatted(mc.key));
            }

            // マテリアルをキャッシュ
            mc.materialSize            = Math.max(computeMaterialSize(data, material), 0L);   // 負数をチェック
            mc.timeCreateMaterialNanos = System.nanoTime() - creTimeNanos;
            mc.material                = material;
            mc.status                  = Material.Status.LOADED;
            mUsedMaterial.addAndGet(mc.materialSize);
        }

        // ロック済みマテリアルを除いたキャッシュのエビクションを実行
        synchronized (this) {
            cacheEviction();
        }
        return null;
    }



    /**
     * ロード中のマテリアルをキャンセルします。<br>
     *
     * @return キャンセルできた場合、trueを返却します
     */
    private boolean cancelMain(KT key) {
        MC                  mc = mKeyMap.get(key);
        if (Objects.isNull(mc)) {
            return false;
        }

        synchronized (mc) {
            // updateStatus derives the new state from what the entry holds: cached data leaves it
            // CACHED, and otherwise it is removed. Tasks that run later see a non-LOADING status
            // and skip.
            if (mc.status == Material.Status.LOADING) {
                updateStatus(mc);
                return true;
            }
        }
        return false;
    }



    /**
     * マテリアルの廃棄処理を実行します。<br>
     *
     * <p>指定に応じてマテリアルとデータを破棄し、ステータスを更新します。
     * 廃棄済みになった場合は、管理領域から当該のマテリアルを削除します。</p>
     */
    private MC disposeMain(MC mc, boolean disposeMaterial, boolean disposeData) {
        // マテリアルを破棄
        if (disposeMaterial && Objects.nonNull(mc.material)) {
            // disposeMaterial is called only when a material exists and the flag is set.
            disposeMaterial(mc.material);
            mUsedMaterial.addAndGet(-mc.materialSize);
            mc.materialSize = 0;
            mc.material     = null;
            // Dropping the material also clears the lock, so an entry left only with data can
            // later be evicted.
            mc.lock         = false;
        }

        // データを破棄する
        if (disposeData && Objects.nonNull(mc.data)) {
            // The subtraction uses the stored size, so usage returns to the value it had before
            // this data was counted.
            mUsedData.addAndGet(-mc.dataSize);
            mc.dataSize = 0;
            mc.data     = null;
        }

        // ステータスを更新し、リストとマップを更新
        updateStatus(mc);

        // The same entry is returned after updateStatus, which may have made it DISPOSED and
        // removed it from every structure.
        return mc;
    }



    /**
     * マテリアルのステータスを更新します。<br>
     *
     * @param mc マテリアル
     */
    private void updateStatus(MC mc) {
        // 保持しているマテリアル・データからステータスを導出
        if (Objects.nonNull(mc.material)) {
            // Any previous status, including LOADING or ERROR, is overwritten by one of these
            // three states.
            mc.status = Material.Status.LOADED;
        } else if (Objects.nonNull(mc.data)) {
            mc.status = Material.Status.CACHED;
        } else {
            mc.status = Material.Status.DISPOSED;
        }

        // 廃棄済みの場合、管理領域から削除
        if (mc.status == Material.Status.DISPOSED) {
            // マップから削除
            mKeyMap.remove(mc.key);
            // The priority key stays with the entry during the swap below, so only the disposed
            // entry's key is removed.
            mPriorityMap.remove(mc.priority);
            groupRemove(mc);

            // リストから削除（末尾の要素を削除位置に移してインデックスを詰める）
            int             iTarget  = mc.index;
            int             iTail    = mMaterials.size() - 1;

            if (iTarget != iTail) {
                // リスト末尾のマテリアルを削除するマテリアルの位置に移す
                MC          mcTail = mMaterials.get(iTail);
                synchronized (mcTail) {
                    mKeyMap.remove(mcTail.key);
                    // The tail entry is taken out of its group set under its old index before the
                    // index changes, because groupRemove looks it up by index.
                    groupRemove(mcTail);
                    mcTail.index = iTarget;
                    // The tail entry now occupies the freed slot. The tail slot is removed below,
                    // so the list shrinks by one either way.
                    mMaterials.set(iTarget, mcTail);
                    mKeyMap.put(mcTail.key, mcTail);
                    groupAdd(mcTail);
                }
            }

            // リストの末尾を削除
            mMaterials.remove(iTail);
        }
    }



    /**
     * キャッシュのエビクションを行います。<br>
     * <p>マテリアル、データの順にエビクションします。</p>
     */
    private void cacheEviction() {
        // Material eviction runs first. It can turn LOADED entries into CACHED ones, which then
        // take part in the data pass.
        cacheEvictionMaterial();
        cacheEvictionData();
    }



    private void cacheEvictionMaterial() {
        // A material is freed while data is kept. An entry keeps CACHED state if it holds data and
        // is removed otherwise.
        cacheEvictionSub(mMaterialCapacity, mUsedMaterial.get(), mc -> mc.materialSize, mc -> disposeMain(mc, true, false));
    }



    private void cacheEvictionData() {
        // Data is freed while a material is kept. A LOADED entry stays LOADED, and an entry
        // without a material is removed.
        cacheEvictionSub(mDataCapacity, mUsedData.get(), mc -> mc.dataSize, mc -> disposeMain(mc, false, true));
    }



    /**
     * キャッシュのエビクションのサブ処理として、当該の実装をします。<br>
     *
     * @param capacity キャパシティ
     * @param used 使用量
     * @param sizeGetter マテリアルのサイズを取得する関数
     * @param remover エビクション対象のデータやマテリアルを破棄するコンシューマ
     */
    private void cacheEvictionSub(long capacity, long used, ToLongFunction<MC> sizeGetter, Consumer<MC> remover) {
        // 使用量がキャパシティを超過した場合のみ処理する
        if (used <= capacity) {
            // Usage equal to capacity counts as fitting, so nothing is freed.
            return;
        }

        // Example: capacity 100 and usage 130 give 30 to free. Unlocked entries of sizes 20 and 15
        // are picked, leaving -5, and the loop stops.
        long                  disposeSize = used - capacity;
        ArrayList<MC>         disposeTargets = new ArrayList<>();

        // 優先順位の低い順に、超過分を満たすまで破棄対象を選ぶ
        for (MC mc: mPriorityMap.values()) {
            // The whole map is walked under the manager monitor, and each entry is read under its
            // own monitor.
            synchronized (mc) {
                // 廃棄済みのマテリアルが優先順位マップから削除されていない場合、処理不整合
                if (mc.status == Material.Status.DISPOSED) {
                    String          msg = "BUG! Disposed material remained in priority may: key=%s".formatted(mc.key);
                    throw new IllegalStateException(msg);
                }

                // ロード中、ロック中のマテリアルは除く
                if (mc.status == Material.Status.LOADING || mc.lock) {
                    // LOADING entries are about to change, and locked entries are pinned, so
                    // neither is ever freed here even if capacity stays exceeded.
                    continue;
                }

                // 破棄対象に追加
                final long      size = sizeGetter.applyAsLong(mc);
                // Entries of size 0 are skipped because freeing them would not lower usage, for
                // example a CACHED entry during material eviction.
                if (size > 0) {
                    disposeTargets.add(mc);
                    disposeSize -= size;
                    if (disposeSize <= 0) {
                        break;
                    }
                }
            }
        }

        // データを廃棄
        for (MC mc: disposeTargets) {
            // Removal is deferred to this second loop because the remover can take entries out of
            // mPriorityMap, which would break iteration over its values.
            synchronized (mc) {
                remover.accept(mc);
            }
        }
    }



    /**
     * Runs the action under the entry's monitor and returns the entry, or null for an unknown key.
     * The caller must hold the manager monitor.
     */
    private MC byKey(KT key, Consumer<MC> action) {
        assertIsRunning();
        Assertion.assertArgNotNull(key, "key");

        MC              mc = mKeyMap.get(key);
        if (Objects.nonNull(mc)) {
            synchronized (mc) {
                action.accept(mc);
            }
        }
        return mc;
    }



    /**
     * Returns the group members in ascending index order after running the action on each. An
     * unknown group gives an empty immutable list.
     */
    private List<MC> byGroup(String groupName, Consumer<MC> action) {
        assertIsRunning();

        // グループのインデックスを取得
        Set<Integer>    groupSet = mGroupMap.get(groupKey(groupName));
        if (Objects.isNull(groupSet)) {
            return Collections.emptyList();
        }

        // マテリアルの一覧を保持
        ArrayList<MC>   groups = new ArrayList<>(groupSet.size());
        // Entries are resolved before any action runs, because a disposing action moves entries
        // and edits this same set.
        for (Integer i: groupSet) {
            groups.add(mMaterials.get(i));
        }

        // マテリアルのアクションを実施
        for (MC mc: groups) {
            synchronized (mc) {
                action.accept(mc);
            }
        }

        return groups;
    }



    /**
     * Runs the action on a copy of the list taken before any action runs, and returns that copy,
     * so entries removed along the way are still listed.
     */
    private List<MC> byAll(Consumer<MC> action) {
        assertIsRunning();

        // アクションでリストが変更されるためコピーを保持
        ArrayList<MC>           materials = new ArrayList<>(mMaterials);

        // マテリアルのアクションを実施
        for (MC mc: materials) {
            synchronized (mc) {
                action.accept(mc);
            }
        }

        return materials;
    }



    /**
     * Files the entry's current index under its current group key. It must run after index and
     * groupName are set.
     */
    private void groupAdd(MC mc) {
        String          groupKey   = groupKey(mc.groupName);
        Set<Integer>    groupSet = mGroupMap.get(groupKey);

        if (Objects.nonNull(groupSet)) {
            groupSet.add(mc.index);
        } else {
            // A TreeSet keeps indices sorted, which gives group streams and group operations list
            // order.
            groupSet = new TreeSet<>();
            groupSet.add(mc.index);
            mGroupMap.put(groupKey, groupSet);
        }
    }



    /**
     * Removes by the entry's current index and group, so it must run before either one changes. An
     * emptied set is removed from the map.
     */
    private void groupRemove(MC mc) {
        String          groupKey = groupKey(mc.groupName);
        Set<Integer>    groupSet = mGroupMap.get(groupKey);

        if (Objects.nonNull(groupSet)) {
            groupSet.remove(mc.index);
            if (groupSet.isEmpty()) {
                // グループのキーは、要素がない場合、マップから削除
                mGroupMap.remove(groupKey);
            }
        }
    }



    /**
     * Maps null to the empty string so that ungrouped entries share one set. load rejects an
     * explicit empty name.
     */
    private static String groupKey(String groupName) {
        return Objects.requireNonNullElse(groupName, "");
    }



    /**
     * The counter is shared by all threads of one pool, so names are numbered from 1 in creation
     * order.
     */
    private static Thread newThread(Runnable r, String base, AtomicLong counter) {
        return new Thread(r, "%s-%d".formatted(base, counter.incrementAndGet()));
    }



    /**
     * Guards every public operation except start and isRunning against use before start or after
     * stop.
     */
    private void assertIsRunning() {
        if (! mRunning) {
            throw new IllegalStateException("%s is not started".formatted(getClass().getSimpleName()));
        }
    }


    /**
     * Prevents start from replacing live pools and maps while the manager is running.
     */
    private void assertIsNotRunning() {
        if (mRunning) {
            throw new IllegalStateException("%s is already running".formatted(getClass().getSimpleName()));
        }
    }
}
