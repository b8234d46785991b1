(ns hexagram30.terminal.telnet.initializer
  "The callbacks of `TelnetServerInitializer`: the pipeline of each connection
  and the program's start."
  (:import (hexagram30.terminal.telnet.handler TelnetServerHandler)
           (hexagram30.terminal.telnet.initializer TelnetServerInitializer)
           (io.netty.bootstrap ServerBootstrap)
           (io.netty.channel Channel ChannelHandler)
           (io.netty.channel.nio NioEventLoopGroup)
           (io.netty.channel.socket.nio NioServerSocketChannel)
           (io.netty.handler.codec DelimiterBasedFrameDecoder Delimiters)
           (io.netty.handler.codec.string StringDecoder StringEncoder)))

(def default-port 8023)

(def max-line-length 8192)

(defn -init
  [config]
  [[] config])

(defn -initChannel
  [this ^Channel ch]
  (.addLast (.pipeline ch)
            (into-array ChannelHandler
                        [(DelimiterBasedFrameDecoder. (int max-line-length) (Delimiters/lineDelimiter))
                         (StringDecoder.)
                         (StringEncoder.)
                         (TelnetServerHandler.)])))

(defn -main
  "Serves telnet on the port given as the first argument, or on 8023."
  [& [port]]
  (let [port (if port (Integer/parseInt port) default-port)
        boss-group (NioEventLoopGroup. 1)
        worker-group (NioEventLoopGroup.)]
    (try
      (-> (doto (ServerBootstrap.)
            (.group boss-group worker-group)
            (.channel NioServerSocketChannel)
            (.childHandler (TelnetServerInitializer. nil)))
          (.bind (int port))
          .sync
          .channel
          .closeFuture
          .sync)
      (finally
        (.shutdownGracefully boss-group)
        (.shutdownGracefully worker-group)))))
