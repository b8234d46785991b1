/*
 * Sets up newly registered channels for a Netty server by passing initChannel and the other
 * callbacks to functions in the hexagram30.terminal.telnet.initializer namespace, which is loaded
 * when the class initializes. Each call reads its Var at that moment and falls back to the
 * inherited ChannelInitializer behavior when it is unbound, except initChannel, which has no
 * fallback. The static main hands command-line arguments to -main, so this class can also serve as
 * a program entry point.
 */
package hexagram30.terminal.telnet.initializer;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

/**
 * This initializer forwards every callback to functions in the initializer namespace in the same
 * way as TelnetServerHandler does with its own. It takes a single config argument, which is
 * passed to -init.
 */
public class TelnetServerInitializer extends ChannelInitializer {
    /**
     * Only main reads -main; every other Var belongs to an instance callback.
     */
    private static final Var initVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-init");
    private static final Var mainVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-main");
    private static final Var ensureNotSharableVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-ensureNotSharable");
    private static final Var channelWritabilityChangedVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-channelWritabilityChanged");
    private static final Var exceptionCaughtVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-exceptionCaught");
    private static final Var isSharableVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-isSharable");
    private static final Var handlerAddedVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-handlerAdded");
    private static final Var channelReadCompleteVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-channelReadComplete");
    private static final Var toStringVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-toString");
    private static final Var handlerRemovedVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-handlerRemoved");
    private static final Var userEventTriggeredVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-userEventTriggered");
    private static final Var channelActiveVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-channelActive");
    private static final Var cloneVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-clone");
    private static final Var hashCodeVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-hashCode");
    private static final Var channelInactiveVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-channelInactive");
    private static final Var initChannelVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-initChannel");
    private static final Var channelReadVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-channelRead");
    private static final Var equalsVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-equals");
    private static final Var channelUnregisteredVar = Var.internPrivate("hexagram30.terminal.telnet.initializer","-channelUnregistered");

    static {
        try {
            // Class initialization finishes this load before any constructor or main runs. As a
            // result, -init and -main are already bound when checked, provided the namespace
            // defines them.
            Util.loadWithClass("/hexagram30/terminal/telnet/initializer", TelnetServerInitializer.class);
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Element 1 of the -init result, fixed for the life of this initializer and visible to every
     * callback function through this.
     */
    public final Object state;

    public TelnetServerInitializer(final Object config) {
        // Unlike in the handler, the superclass is built first with no arguments. The first
        // element of the -init result is therefore never read and cannot change how
        // ChannelInitializer is constructed.
        super();
        Var v = initVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f == null)
            throw new UnsupportedOperationException("hexagram30.terminal.telnet.initializer/-init not defined");
        
        // config reaches -init as given, and the result must be indexable by RT.nth: [[] {:a 1}]
        // leaves state as {:a 1}.
        final Object result = f.invoke(config);
        this.state = RT.nth(result, 1);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        Var v = cloneVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null) 
            return f.invoke(this);
        else
            return super.clone();
        }
    
    @Override
    public boolean isSharable() {
        Var v = isSharableVar;
        // ChannelInitializer carries the inherited Sharable annotation, so the fallback answers
        // true unless -isSharable returns something else.
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null) 
            return (Boolean) f.invoke(this);
        else
            return super.isSharable();
        }
    
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Var v = channelUnregisteredVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // As in the handler, each lifecycle fallback forwards the event to the next handler, and a
        // bound function takes over that forwarding.
        if (f != null)
            f.invoke(this, ctx);
        else
            super.channelUnregistered(ctx);
        }
    
    @Override
    public void channelWritabilityChanged(final ChannelHandlerContext ctx) throws Exception {
        Var v = channelWritabilityChangedVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.channelWritabilityChanged(ctx);
        }
    
    @Override
    public void initChannel(Channel ch) throws Exception {
        // ChannelInitializer calls this for each channel once it is registered, then removes
        // itself from that channel's pipeline. The function receives this instance and the
        // channel, so it can set up that channel's pipeline.
        Var v = initChannelVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ch);
        else
            // the superclass method is abstract
            throw new AbstractMethodError("initChannel");
        }
    
    @Override
    public String toString() {
        Var v = toStringVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null) 
            return (String) f.invoke(this);
        else
            return super.toString();
        }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Var v = channelReadVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx, msg);
        else
            super.channelRead(ctx, msg);
        }
    
    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
        Var v = channelReadCompleteVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.channelReadComplete(ctx);
        }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Var v = channelActiveVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.channelActive(ctx);
        }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Var v = exceptionCaughtVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The fallback is ChannelInitializer's own, which logs the cause and closes the channel.
        if (f != null)
            f.invoke(this, ctx, cause);
        else
            super.exceptionCaught(ctx, cause);
        }
    
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        Var v = handlerAddedVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The inherited handlerAdded runs initChannel when the channel is already registered. A
        // bound -handlerAdded replaces that step.
        if (f != null)
            f.invoke(this, ctx);
        else
            super.handlerAdded(ctx);
        }
    
    @Override
    public boolean equals(Object obj) {
        Var v = equalsVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null) 
            return (Boolean) f.invoke(this, obj);
        else
            return super.equals(obj);
        }
    
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        Var v = handlerRemovedVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.handlerRemoved(ctx);
        }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Var v = channelInactiveVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.channelInactive(ctx);
        }
    
    @Override
    public int hashCode() {
        Var v = hashCodeVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // A Number result is narrowed by intValue to its low 32 bits, so a long 4294967297 returns
        // 1.
        if (f != null) 
            return ((Number) f.invoke(this)).intValue();
        else
            return super.hashCode();
        }
    
    @Override
    public void ensureNotSharable() {
        Var v = ensureNotSharableVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // Because the class is sharable by annotation, the fallback throws IllegalStateException
        // unless -isSharable reports false.
        if (f != null)
            f.invoke(this);
        else
            super.ensureNotSharable();
        }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Var v = userEventTriggeredVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx, evt);
        else
            super.userEventTriggered(ctx, evt);
        }
    
    public static void main(String[] args) {
        Var v = mainVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null) {
            // Each command-line string becomes a separate argument to -main. An empty array gives
            // a null seq, so -main is then called with no arguments.
            f.applyTo(RT.seq(args));
            return;
        } else {
            throw new UnsupportedOperationException("hexagram30.terminal.telnet.initializer/-main not defined");
        }
    }

}
