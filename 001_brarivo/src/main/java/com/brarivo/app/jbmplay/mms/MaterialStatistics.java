package com.brarivo.app.jbmplay.mms;

/**
 * マテリアル・マネージャーの統計情報の構造体定義です。
 *
 */
public class MaterialStatistics
{
    /** 統計開始からの経過時間(ミリ秒) */
    public long timeStatisticsMillis;

    /** DataLoaderのデータロード処理を呼び出した時間(最小値) [nsec] */
    public long timeLoadDataMinNanos;
    /** DataLoaderのデータロード処理を呼び出した時間(最大値) [nsec] */
    public long timeLoadDataMaxNanos;
    /** DataLoaderのデータロード処理を呼び出した時間(平均値) [nsec] */
    public long timeLoadDataAvgNanos;

    /** MaterialCreatorのマテリアル生成処理を呼び出した時間(最小値) [nsec] */
    public long timeCreateMaterialMinNanos;
    /** MaterialCreatorのマテリアル生成処理を呼び出した時間(最大値) [nsec] */
    public long timeCreateMaterialMaxNanos;
    /** MaterialCreatorのマテリアル生成処理を呼び出した時間(平均値) [nsec] */
    public long timeCreateMaterialAvgNanos;

    /** DataLoaderのデータロード処理の呼び出し回数 */
    public long countCalledDataLoader;
    /** MaterialCreatorのマテリアル生成処理の呼び出し回数 */
    public long countCalledMaterialCreator;
    /** getMaterialData()呼び出し時に、データキャッシュにデータが存在していた回数 */
    public long countCacheHitData;
    /** getMaterialData()呼び出し時に、マテリアルキャッシュにマテリアルが存在していた回数 */
    public long countCacheHitMaterial;

    /** データキャッシュの使用容量[byte] */
    public long sizeDataUsed;
    /** マテリアルキャッシュの使用容量[byte] */
    public long sizeMaterialUsed;
    /** 分割領域を除く登録マテリアル数 */
    public int numTotal;
    /** データキャッシュにデータが存在しているマテリアル登録数 */
    public int numCachedData;
    /** マテリアルキャッシュにマテリアルが存在しているマテリアル登録数 */
    public int numLoaded;
    /** マテリアルが存在しているマテリアル登録数 */
    public int numLocked;
    /** 作成済みの分割領域の数 */
    public int numGroup;
}
