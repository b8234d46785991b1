(ns hexagram30.terminal.telnet.handler
  "The callbacks of `TelnetServerHandler`: a line-based telnet session that
  greets the client, answers each line and says goodbye on `bye`."
  (:import (io.netty.channel ChannelFutureListener ChannelHandlerContext)
           (java.net InetAddress)
           (java.util Date)))

(defn -init
  "Every constructor passes its own arguments; they go on to the superclass
  unchanged, and the handler keeps no state."
  [& args]
  [(vec args) nil])

(defn -channelActive
  [this ^ChannelHandlerContext ctx]
  (.write ctx (str "Welcome to " (.getHostName (InetAddress/getLocalHost)) "!\r\n"))
  (.write ctx (str "It is " (Date.) " now.\r\n"))
  (.flush ctx))

(defn -channelRead0
  [this ^ChannelHandlerContext ctx ^String request]
  (let [close? (.equalsIgnoreCase "bye" request)
        response (cond (.isEmpty request) "Please type something.\r\n"
                       close? "Have a good day!\r\n"
                       :else (str "Did you say '" request "'?\r\n"))
        future (.write ctx response)]
    (when close?
      (.addListener future ChannelFutureListener/CLOSE))))

(defn -channelReadComplete
  [this ^ChannelHandlerContext ctx]
  (.flush ctx))

(defn -exceptionCaught
  [this ^ChannelHandlerContext ctx ^Throwable cause]
  (.printStackTrace cause)
  (.close ctx))
