/*
 * Wraps a Kafka producer for string keys and values, configured with acks=1 and 3 retries. send()
 * hands each non-empty message to a private single-thread executor, which passes it to the Kafka
 * producer with a callback that logs either the record metadata or the error. sendFlag gates
 * sending: it turns true at the end of construction and false in close(). close() then lets queued
 * sends finish for up to one minute before closing the producer, and any later message is logged
 * and dropped.
 */
package tech.ixnolio.kki;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KKProducer
 * <p>
 * 对于kafka的生产者API的封装，封装为可以直接发送消息的简易方法。<br>
 */
public class KKProducer {
    private Logger log;
    private KafkaProducer<String, String> producer;
    /**
     * True from the end of construction until close(); checked by send() and close().
     */
    private AtomicBoolean sendFlag;

    /**
     * Kafka专用线程池
     */
    private ScheduledExecutorService ES_MAIN;

    public KKProducer(String hosts) {
        log = LogManager.getLogger(this.getClass());
        sendFlag = new AtomicBoolean(false);

        // Sends run on this producer's own single-thread executor, and close() shuts only that
        // executor down.
        ES_MAIN = Executors.newSingleThreadScheduledExecutor();

        final Properties props = new Properties();
        props.setProperty("bootstrap.servers", hosts);
        props.setProperty("key.serializer", StringSerializer.class.getName());
        props.setProperty("value.serializer", StringSerializer.class.getName());
        /*
            acks=0 生产者在成功写入消息之前不会等待任何来自服务器的响应，
            也就是说，如果当中出现了问题，导致服务器没有收到消息，但是由于不需要等待响应，生产者将无从知晓

            acks=1 只要集群的首领节点收到消息，生产者就会收到一个来自服务器的成功响应。
            如果消息无法达到首领节点（例如首领节点崩溃，新的首领还没有被选举出来），
            生产者会收到一个错误响应，此时生产者重新发送消息

            acks=all 只有当所有参与复制（数据同步）的节点全部收到消息时，
            生产者才会收到一个来自服务器的成功响应，延迟会较高
        */
        props.setProperty("acks", "1");
        /*
            retries
            生产者从服务器收到的错误有可能是临时性的错误（比如分区找不到首领）
            在这种情况下，retries参数的值决定了生产者可以重发消息的次数
        */
        props.setProperty("retries", "3");
        sendFlag.set(true);
        producer = new KafkaProducer<>(props);
        log.info("KKP.[string, string] 创建成功, 请以单例维护使用，以防产生问题。{}", this);
    }

    /**
     * 发送一条信息
     *
     * @param topic   主题 可以理解为队列
     * @param message 消息
     */
    public void send(String topic, String message) {
        // Null or empty input returns silently, with no log entry, unlike the closed case below.
        if (topic == null || topic.isEmpty() || message == null || message.isEmpty()) {
            return;
        }
        if (sendFlag.get()) {
            // submit() returns at once; because the executor has one thread, records reach
            // producer.send in the order they were submitted.
            ES_MAIN.submit(() -> {
                // Every record carries the same empty-string key.
                producer.send(new ProducerRecord<>(topic, "", message),
                        (metadata, exception) -> {
                    if (metadata != null) log.info("{}", metadata);
                    if (exception != null) {
                        // The exception is given both as a format argument and as the trailing
                        // throwable, so its stack trace is logged.
                        log.error("{}", exception, exception);
                    }
                });
            });
        } else {
            // 未激活状态时，则消息直接丢弃并打印日志。
            log.warn("KKP未初始化或已关闭，不能发送内容 => {}.", message);
        }
    }

    public void close() {
        // A second close() finds the flag false and does nothing.
        if (sendFlag.get()) {
            sendFlag.set(false);
            ES_MAIN.shutdown();
            try {
                // 等待已排队的消息交给Kafka后再关闭生产者
                ES_MAIN.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the producer is still closed below.
                Thread.currentThread().interrupt();
            }
            // Runs after the executor has drained or the one-minute wait has ended.
            producer.close();
        }
    }
}
