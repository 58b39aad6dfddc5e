/*
 * Wraps a Kafka consumer with string keys and values, and runs every consumer call after
 * construction on one single-thread scheduled executor. Each subscribe call queues a task that
 * stores the handler and applies the subscription; only the first call also schedules a
 * fixed-delay poll loop. Each poll passes every record's topic and value to the current handler.
 * Because the handler field is written and read only on that executor thread, it needs no other
 * synchronization. shutdown queues close and then stops the executor.
 */
package tech.ixnolio.kki;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KkConsumer
 * <p>
 * 对于kafka的消费者API的封装，在后台线程中监听主题，收到的消息交给{@link Kki}处理。<br>
 */
public class KkConsumer {
    private Logger log;
    private KafkaConsumer<String, String> consumer;
    /**
     * Set once by the first subscribe so that the poll loop is scheduled exactly once, however
     * many times subscribe is called.
     */
    private AtomicBoolean pollFlag;
    /**
     * Written and read only on the executor thread.
     */
    private Kki kki;

    /**
     * 消费者专用单线程池，KafkaConsumer不是线程安全的，对它的调用都在此线程中执行
     */
    private ScheduledExecutorService ES_MAIN;

    public KkConsumer(String hosts, String groupId, String clientId) {
        log = LogManager.getLogger(this.getClass());
        pollFlag = new AtomicBoolean(false);
        ES_MAIN = Executors.newSingleThreadScheduledExecutor();

        final Properties props = new Properties();
        props.setProperty("bootstrap.servers", hosts);
        props.setProperty("group.id", groupId);
        props.setProperty("client.id", clientId);
        props.setProperty("key.deserializer", StringDeserializer.class.getName());
        props.setProperty("value.deserializer", StringDeserializer.class.getName());
        /*
            auto.offset.reset=earliest 分组还没有提交过偏移量时，从最早的消息开始读取，
            这样订阅之后立即发送的消息不会因为分组尚未分配到分区而被跳过
        */
        props.setProperty("auto.offset.reset", "earliest");
        // The consumer is created on the caller's thread, but all later calls on it go through
        // ES_MAIN.
        consumer = new KafkaConsumer<>(props);
        log.info("KKC.[string, string] 创建成功, 请以单例维护使用，以防产生问题。{}", this);
    }

    /**
     * 异步监听主题，再次调用时替换之前的主题和处理者
     *
     * @param kki   消息处理者
     * @param topic 主题
     */
    public void subscribe(Kki kki, String... topic) {
        subscribe(kki, () -> consumer.subscribe(Arrays.asList(topic)));
    }

    /**
     * 异步监听名称符合正则的主题，再次调用时替换之前的主题和处理者
     *
     * @param kki   消息处理者
     * @param topic 主题的正则
     */
    public void subscribe(Kki kki, Pattern topic) {
        subscribe(kki, () -> consumer.subscribe(topic));
    }

    private void subscribe(Kki kki, Runnable subscription) {
        // The handler and the subscription are swapped together in one queued task, so a poll
        // never sees the new handler with the old topics.
        ES_MAIN.execute(() -> {
            this.kki = kki;
            subscription.run();
        });
        // The subscription task is queued before the first poll, which has zero initial delay, so
        // it runs first on the single thread. Later calls only queue a new subscription between
        // polls.
        if (pollFlag.compareAndSet(false, true)) {
            ES_MAIN.scheduleWithFixedDelay(this::poll, 0, 10, TimeUnit.MILLISECONDS);
        }
    }

    private void poll() {
        // 异常会让定时任务停止，所以只记录日志
        try {
            // Each poll blocks for up to 100 ms, and the next one starts 10 ms after the previous
            // one ends. Record keys are ignored.
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
                kki.accept(record.topic(), record.value());
            }
        } catch (Exception e) {
            // e fills the placeholder and is also the trailing throwable, so the stack trace is
            // logged as well.
            log.error("{}", e, e);
        }
    }

    /**
     * 停止监听并关闭消费者
     */
    public void shutdown() {
        // 已排队的close会在shutdown后执行，定时的poll则被取消
        ES_MAIN.execute(consumer::close);
        ES_MAIN.shutdown();
    }

    /**
     * 消息处理者
     */
    @FunctionalInterface
    public interface Kki {
        /**
         * 处理收到的一条消息
         *
         * @param topic   主题
         * @param message 消息
         */
        void accept(String topic, String message);
    }
}
