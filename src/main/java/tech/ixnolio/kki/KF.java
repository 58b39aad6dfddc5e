/*
 * Keeps one registry of producers keyed by the exact hosts string and one of consumers keyed by
 * hosts, group and client, so repeated init calls with equal arguments return the same instance.
 * The global default producer and consumer are set through the initGlobal methods and are looked
 * up in those same registries. Call the initGlobal methods before send or subscribe, which throw
 * while their default is null. close() shuts down every registered instance, clears both
 * registries and nulls both defaults, so the initGlobal methods must be called again afterwards.
 */
package tech.ixnolio.kki;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 为了方便API调用，封装此API，内含一个静态的KKP实例
 */
public class KF {
    /**
     * The key is compared as given, so "h1:9092,h2:9092" and "h2:9092,h1:9092" create two separate
     * producers.
     */
    private static final Map<String, KKProducer> KKP_MAP = new HashMap<>();
    /**
     * Keyed by the joined hosts, group and client string built in initKKC.
     */
    private static final Map<String, KkConsumer> KKC_MAP = new HashMap<>();

    /**
     * 未传入groupId时使用的缺省消费者分组ID.
     */
    private static String DEFAULT_GROUPID = "kki-default-group";
    /**
     * 未传入clientId时使用的缺省消费者识别ID.
     */
    private static String DEFAULT_CLIENTID = "kki-default-client";
    private static Logger LOG = LogManager.getLogger(KF.class);

    /**
     * 全局KKP实例
     */
    private static KKProducer _def_kkp;
    /**
     * 全局KKC实例
     */
    private static KkConsumer _def_kkc;

    /**
     * 初始化全局KKP实例
     *
     * @param hosts Kafka的服务地址，例：192.168.1.1:9092,192.168.1.2:9092
     */
    public static void initGlobalKKP(String hosts) {
        // Going through initKKP registers the global producer in KKP_MAP, so close() also closes
        // it, and a repeat call with the same hosts keeps the same object.
        _def_kkp = initKKP(hosts);
    }

    /**
     * 初始化全局KKC实例
     *
     * @param hosts    Kafka的服务地址，例：192.168.1.1:9092,192.168.1.2:9092
     * @param groupId  消费者分组ID，{@link KF#DEFAULT_GROUPID}
     * @param clientId 消费者的识别ID，{@link KF#DEFAULT_CLIENTID}
     */
    public static void initGlobalKKC(String hosts, String groupId, String clientId) {
        _def_kkc = initKKC(hosts, groupId, clientId);
    }

    /**
     * 初始化单个KKP实例 <br> 会使用KKP_MAP管理实例
     *
     * @param hosts Kafka的服务地址，例：192.168.1.1:9092,192.168.1.2:9092
     */
    public static KKProducer initKKP(String hosts) {
        // Only null is rejected here; an empty string is passed on to the producer.
        if (hosts == null) throw new RuntimeException("host can't be null");
        KKProducer kkp;
        // Lookup and insert share one lock so two threads asking for the same hosts end up with a
        // single producer.
        synchronized (KKP_MAP) {
            kkp = KKP_MAP.get(hosts);
            if (kkp == null) {
                kkp = new KKProducer(hosts);
                KKP_MAP.put(hosts, kkp);
            }
        }
        return kkp;
    }

    /**
     * 初始化单个Kafka消费者实例
     *
     * @param hosts   Kafka的服务地址，例：192.168.1.1:9092,192.168.1.2:9092
     * @param groupId 消费者分组ID，{@link KF#DEFAULT_GROUPID}
     */
    public static KkConsumer initKKC(String hosts, String groupId, String clientId) {
        if (hosts == null) throw new RuntimeException("host can't be null");
        // Every caller that omits groupId shares the same default group.
        if (groupId == null) {
            groupId = DEFAULT_GROUPID;
            LOG.info("未传入groupId，采用缺省值{}代替。注：此种方式可能会因为多个实例都在同一组的情况下，导致数据无法获取消费的情况（被其它实例消费）。", groupId);
        }
        if (clientId == null) {
            clientId = DEFAULT_CLIENTID;
            LOG.info("未传入clientId，采用缺省值{}代替。注：此种方式可能会因为多个实例客户端ID一致，导致数据无法消费的情况。", clientId);
        }
        // The three strings are joined with "|". For example, hosts "h:9092", group "g"
        // and client "c" give the key "h:9092|g|c".
        final String _kkc_store_key = hosts + "|" + groupId + "|" + clientId;
        KkConsumer kkc;
        synchronized (KKC_MAP) {
            kkc = KKC_MAP.get(_kkc_store_key);
            if (kkc == null) {
                kkc = new KkConsumer(hosts, groupId, clientId);
                KKC_MAP.put(_kkc_store_key, kkc);
            }
        }
        return kkc;
    }

    /**
     * 使用全局KKP以异步方式发送数据
     *
     * @see KKProducer#send(String, String)
     */
    public static void send(String topic, String message) {
        // After close() the default is null again, so this also fires until initGlobalKKP is
        // called again.
        if (_def_kkp == null) throw new RuntimeException("缺省KKP还未初始化，请先调用initGlobalKKP初始化!");
        _def_kkp.send(topic, message);
    }

    /**
     * 使用全局KKC异步方式监听数据
     */
    public static void subscribe(KkConsumer.Kki kki, String... topic) {
        if (_def_kkc == null) throw new RuntimeException("缺省KKC还未初始化，请先调用initGlobalKKC初始化!");
        // Delegates directly, passing the whole topic array and the callback to the consumer.
        _def_kkc.subscribe(kki, topic);
    }

    /**
     * 使用全局KKC异步方式监听数据
     */
    public static void subscribe(KkConsumer.Kki kki, Pattern topic) {
        if (_def_kkc == null) throw new RuntimeException("缺省KKC还未初始化，请先调用initGlobalKKC初始化!");
        _def_kkc.subscribe(kki, topic);
    }

    /**
     * 关闭所有KKP和KKC实例
     */
    public static void close() {
        // Each registry is locked on its own: producers are closed and cleared first, then
        // consumers are shut down and cleared.
        synchronized (KKP_MAP) {
            KKP_MAP.values().forEach(t -> t.close());
            KKP_MAP.clear();
        }
        synchronized (KKC_MAP) {
            KKC_MAP.values().forEach(t -> t.shutdown());
            KKC_MAP.clear();
        }
        // Nulling the defaults last makes later send and subscribe calls throw instead of reaching
        // closed instances.
        _def_kkc = null;
        _def_kkp = null;
    }
}
