/*
 * Holds the material manager's startup settings: a name, task count and byte capacity for the data
 * loader side and for the material creator side. builder() returns a Builder that is already
 * preset to the DEFAULT_* constants, so callers override only what they need and then call
 * create(). The builder fills a single StartOption in place and hands it over on create(). From
 * then on, any setter or a second create() on that builder throws IllegalStateException. The
 * fields are package-private, so code in the same package reads and writes them directly, without
 * the getters.
 */
package com.brarivo.app.jbmplay.mms;

import java.util.Objects;

/**
 * マテリアル・マネージャーの起動オプションです。
 */
public class StartOption {
    /** DataLoaderを識別するID */
    String dataLoaderName;

    /** DataLoaderの保持する最大タスク数 */
    int numDataLoaderTask;

    /** データキャッシュの容量[byte] */
    long dataCapacity;

    /** MaterialCreatorを識別するID */
    String materialCreatorName;

    /** MaterialCreatorの保持する最大タスク数 */
    int numMaterialCreatorTask;

    /** マテリアルキャッシュの容量[byte] */
    long materialCapacity;

    /** DataLoaderのデフォルト名 */
    public static final String DEFAULT_DATA_LOADER_NAME = "dataloader";
    /** DataLoaderのデフォルトタスク数 */
    public static final int DEFAULT_DATA_LOADER_TASK_COUNT = 1;
    /** データキャッシュのデフォルト容量[byte] */
    public static final long DEFAULT_DATA_CAPACITY = 16 * 1024 * 1024;
    /** MaterialCreatorのデフォルト名 */
    public static final String DEFAULT_MATERIAL_CREATOR_NAME = "materialcreator";
    /** MaterialCreatorのデフォルトタスク数 */
    public static final int DEFAULT_MATERIAL_CREATOR_TASK_COUNT = 1;
    /** マテリアルキャッシュのデフォルト容量[byte] */
    public static final long DEFAULT_MATERIAL_CAPACITY = 32 * 1024 * 1024;

    /**
     * コンストラクタ
     */
    protected StartOption() {
    }

    /**
     * DataLoaderを識別する名前を取得します。
     *
     * @return DataLoaderの識別名
     */
    public String getDataLoaderName() {
        return dataLoaderName;
    }

    /**
     * DataLoaderの保持するタスク数を取得します。
     *
     * @return DataLoaderのタスク数
     */
    public int getDataLoaderTaskCount() {
        return numDataLoaderTask;
    }

    /**
     * DataLoaderから読み込んだデータを保持するキャッシュの容量(単位[byte])を取得します。
     *
     * @return DataLoaderのデータ保持キャッシュの容量[byte]
     */
    public long getDataCapacity() {
        return dataCapacity;
    }

    /**
     * MaterialCreatorを識別する名前を取得します。
     *
     * @return MaterialCreatorの識別名
     */
    public String getMaterialCreatorName() {
        return materialCreatorName;
    }

    /**
     * MaterialCreatorの保持するタスク数を取得します。
     *
     * @return MaterialCreatorのタスク数
     */
    public int getMaterialCreatorTaskCount() {
        return numMaterialCreatorTask;
    }

    /**
     * {@link MaterialCreator}が作成した{@link Material}を保持するキャッシュの容量(単位[byte])を取得します。
     *
     * @return MaterialCreatorのマテリアル保持キャッシュの容量[byte]
     */
    public long getMaterialCapacity() {
        return materialCapacity;
    }

    /**
     * 各設定値をデフォルト値で初期化したBuilderインスタンスを生成します。
     *
     * @return Builderインスタンス
     */
    public static Builder builder() {
        // Each setter is called with its default, so an option created with no further calls has a
        // 16 * 1024 * 1024 = 16777216-byte data cache, a 33554432-byte material cache and one task
        // on each side. A plain new Builder() instead leaves both names null and every number
        // zero.
        return new Builder()
                .setDataLoaderName(DEFAULT_DATA_LOADER_NAME)
                .setDataLoaderTaskCount(DEFAULT_DATA_LOADER_TASK_COUNT)
                .setDataCapacity(DEFAULT_DATA_CAPACITY)
                .setMaterialCreatorName(DEFAULT_MATERIAL_CREATOR_NAME)
                .setMaterialCreatorTaskCount(DEFAULT_MATERIAL_CREATOR_TASK_COUNT)
                .setMaterialCapacity(DEFAULT_MATERIAL_CAPACITY);
    }

    /**
     * マテリアル・マネージャー起動オプションのビルダークラスです。
     */
    public static class Builder {
        /** 生成対象オブジェクト */
        private StartOption mOption;

        /**
         * デフォルトコンストラクタ
         */
        public Builder() {
            // The builder owns this instance until create(). The constructor always assigns it, so
            // a null value later means only that create() has already run.
            mOption = new StartOption();
        }

        /**
         * {@link DataLoader}の名前を設定します。
         *
         * @param value {@link DataLoader}の名前
         * @return このインスタンス
         */
        public Builder setDataLoaderName(String value) {
            // Every setter checks before writing, so the caller can't change an option that has
            // already been handed out through this builder. Values are stored as given, with no
            // null or range check.
            assertNotCreate();
            mOption.dataLoaderName = value;
            return this;
        }

        /**
         * {@link DataLoader}のタスク最大数を設定します。
         *
         * @param value {@link DataLoader}のタスク最大数
         * @return このインスタンス
         */
        public Builder setDataLoaderTaskCount(int value) {
            // Zero or negative task counts are accepted here unchanged; anything that enforces a
            // range has to do it where the option is consumed.
            assertNotCreate();
            mOption.numDataLoaderTask = value;
            return this;
        }

        /**
         * データキャッシュの容量[byte]を設定します。
         *
         * @param value データキャッシュの容量[byte]
         * @return このインスタンス
         */
        public Builder setDataCapacity(long value) {
            // The capacity is a long, so values above 2 GiB can be set, unlike the int task
            // counts.
            assertNotCreate();
            mOption.dataCapacity = value;
            return this;
        }

        /**
         * {@link MaterialCreator}の名前を設定します。
         *
         * @param value {@link MaterialCreator}の名前
         * @return このインスタンス
         */
        public Builder setMaterialCreatorName(String value) {
            assertNotCreate();
            mOption.materialCreatorName = value;
            return this;
        }

        /**
         * {@link MaterialCreator}のタスク最大数を設定します。
         *
         * @param value {@link MaterialCreator}のタスク最大数
         * @return このインスタンス
         */
        public Builder setMaterialCreatorTaskCount(int value) {
            assertNotCreate();
            mOption.numMaterialCreatorTask = value;
            return this;
        }

        /**
         * マテリアルキャッシュの容量[byte]を設定します。
         *
         * @param value マテリアルキャッシュの容量[byte]
         * @return このインスタンス
         */
        public Builder setMaterialCapacity(long value) {
            assertNotCreate();
            mOption.materialCapacity = value;
            return this;
        }

        /**
         * マテリアル・マネージャー起動オプションを生成します。
         *
         * @return マテリアル・マネージャー起動オプション
         * @throws IllegalStateException このインスタンスからすでにオプションを生成済みの場合
         */
        public StartOption create() {
            assertNotCreate();
            StartOption result = mOption;
            // Dropping the reference passes ownership to the caller. Later setters can no longer
            // mutate the returned object, and a second create() fails instead of returning the
            // same instance again.
            mOption = null;
            return result;
        }

        /**
         * {@link #create()}により、このインスタンスからすでに{@link StartOption}が生成済みかどうかをチェックします。
         *
         * @throws IllegalStateException このインスタンスからすでにオプションを生成済みの場合
         */
        private void assertNotCreate() {
            // This one null test is the whole state check shared by the six setters and create();
            // the message names the only way mOption becomes null.
            if (Objects.isNull(mOption)) {
                throw new IllegalStateException("Start option is already created");
            }
        }
    }
}
