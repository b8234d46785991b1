/*
 * Routes every Netty inbound event, every constructor and the Object methods of a channel handler
 * to functions in the hexagram30.terminal.telnet.handler Clojure namespace. Each function is named
 * after its Java method with a leading hyphen. Each call looks up its Var. If a function is bound,
 * it is invoked with this instance first and the event arguments after; otherwise the inherited
 * Netty behavior runs. Only -init is required: construction calls it to choose the superclass
 * arguments and the final state value, which the other functions read from this object.
 */
package hexagram30.terminal.telnet.handler;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Lets one instance sit in several pipelines at once. The same object, and its single state field,
 * then receives events from every channel it is added to.
 */
@ChannelHandler.Sharable
public class TelnetServerHandler extends SimpleChannelInboundHandler {
    /**
     * Interning only creates or finds the Var in that namespace. It stays unbound until the
     * namespace defines the function, which is exactly what every isBound check below tests.
     */
    private static final Var initVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-init");
    private static final Var ensureNotSharableVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-ensureNotSharable");
    private static final Var channelWritabilityChangedVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelWritabilityChanged");
    private static final Var exceptionCaughtVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-exceptionCaught");
    private static final Var isSharableVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-isSharable");
    private static final Var handlerAddedVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-handlerAdded");
    private static final Var channelReadCompleteVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelReadComplete");
    private static final Var toStringVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-toString");
    private static final Var channelRegisteredVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelRegistered");
    private static final Var handlerRemovedVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-handlerRemoved");
    private static final Var userEventTriggeredVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-userEventTriggered");
    private static final Var channelActiveVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelActive");
    private static final Var cloneVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-clone");
    private static final Var channelRead0Var = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelRead0");
    private static final Var hashCodeVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-hashCode");
    private static final Var acceptInboundMessageVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-acceptInboundMessage");
    private static final Var channelInactiveVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelInactive");
    private static final Var channelReadVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelRead");
    private static final Var equalsVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-equals");
    private static final Var channelUnregisteredVar = Var.internPrivate("hexagram30.terminal.telnet.handler","-channelUnregistered");

    static {
        try {
            // Loads the namespace through this class's loader so its definitions bind the Vars
            // above. An IO or class-loading failure is rethrown unchecked, so class initialization
            // fails and the class cannot be used.
            Util.loadWithClass("/hexagram30/terminal/telnet/handler", TelnetServerHandler.class);
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Holds element 1 of the value -init returned. It is set once by whichever constructor ran.
     * This class never reads it; the Clojure functions reach it through the instance they receive.
     */
    public final Object state;

    // -init returns [super-constructor-args state]; the private constructors below
    // pass those args on to the superclass and keep the state.
    private static Object initNone() {
        // Each init helper is static and runs inside the this(...) argument because Java requires
        // the constructor call to come first. This lets -init run before the superclass is built.
        // An unbound -init makes every public constructor throw.
        Var v = initVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f == null)
            throw new UnsupportedOperationException("hexagram30.terminal.telnet.handler/-init not defined");
        return f.invoke();
    }
    
    public TelnetServerHandler() {
        this(initNone());
    }

    /**
     * The no-argument path calls the plain superclass constructor. The first element of the result
     * is not used, so -init may return anything there.
     */
    private TelnetServerHandler(final Object result) {
        super();
        // RT.nth indexes whatever sequential value -init returned, so a result of [[] {:a 1}]
        // leaves state as {:a 1}.
        this.state = RT.nth(result, 1);
    }
    
    private static Object initClass(final Class inboundMessageType) {
        Var v = initVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f == null)
            throw new UnsupportedOperationException("hexagram30.terminal.telnet.handler/-init not defined");
        return f.invoke(inboundMessageType);
    }
    
    public TelnetServerHandler(final Class inboundMessageType) {
        // The caller's class is only an argument to -init. The superclass receives whatever class
        // -init puts first in its first element, so -init must repeat or replace it.
        this(initClass(inboundMessageType), inboundMessageType);
    }

    /**
     * The trailing parameter is never read; it only gives this constructor a signature distinct
     * from the other private ones. If -init returns [[String] st], the superclass gets
     * String.class and state becomes st.
     */
    private TelnetServerHandler(final Object result, final Class inboundMessageType) {
        super((Class) RT.nth(RT.nth(result, 0), 0));
        this.state = RT.nth(result, 1);
    }
    
    private static Object initClassBool(final Class inboundMessageType, final boolean autoRelease) {
        Var v = initVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f == null)
            throw new UnsupportedOperationException("hexagram30.terminal.telnet.handler/-init not defined");
        // The flag is boxed because IFn.invoke accepts only Objects.
        return f.invoke(inboundMessageType, autoRelease ? Boolean.TRUE : Boolean.FALSE);
    }
    
    public TelnetServerHandler(final Class inboundMessageType, final boolean autoRelease) {
        this(initClassBool(inboundMessageType, autoRelease), inboundMessageType, autoRelease);
    }

    private TelnetServerHandler(final Object result, final Class inboundMessageType, final boolean autoRelease) {
        // Both superclass arguments come from -init, so [[String false] st] calls
        // super(String.class, false). A non-Boolean second entry throws ClassCastException, and
        // nil throws NullPointerException when unboxed.
        super((Class) RT.nth(RT.nth(result, 0), 0), ((Boolean) RT.nth(RT.nth(result, 0), 1)).booleanValue());
        this.state = RT.nth(result, 1);
    }
    
    private static Object initBool(final boolean autoRelease) {
        Var v = initVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f == null)
            throw new UnsupportedOperationException("hexagram30.terminal.telnet.handler/-init not defined");
        return f.invoke(autoRelease ? Boolean.TRUE : Boolean.FALSE);
    }
    
    public TelnetServerHandler(final boolean autoRelease) {
        this(initBool(autoRelease), autoRelease);
    }

    private TelnetServerHandler(final Object result, final boolean autoRelease) {
        // Here the flag is the only entry of the first element, so a result of [[true] st] calls
        // super(true).
        super(((Boolean) RT.nth(RT.nth(result, 0), 0)).booleanValue());
        this.state = RT.nth(result, 1);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The Var is read on every call rather than cached, so a redefined Clojure function takes
        // effect on the next call without rebuilding the handler.
        Var v = cloneVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // With no -clone function bound, the call falls back to Object.clone. This class does
        // not implement Cloneable, so that fallback throws CloneNotSupportedException.
        if (f != null) 
            return f.invoke(this);
        else
            return super.clone();
        }
    
    @Override
    public boolean isSharable() {
        Var v = isSharableVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The function must return a Boolean, since nil fails on unboxing. The fallback checks
        // this class for the Sharable annotation above, so it answers true.
        if (f != null) 
            return (Boolean) f.invoke(this);
        else
            return super.isSharable();
        }
    
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Var v = channelUnregisteredVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // Each lifecycle fallback hands the event to the next handler in the pipeline. A bound
        // function replaces that step, so later handlers see the event only if the function
        // forwards it through ctx.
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
    public String toString() {
        Var v = toStringVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // A nil result comes back as null, and any non-String result throws ClassCastException.
        if (f != null) 
            return (String) f.invoke(this);
        else
            return super.toString();
        }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Var v = channelReadVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The inherited channelRead tests acceptInboundMessage, calls channelRead0 for accepted
        // messages, passes others on, and releases reference-counted messages when auto-release is
        // on. Binding -channelRead replaces that whole path, the release included.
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
        // The function gets the cause as its third argument. Without one, the cause moves on to
        // the next handler and nothing here closes the channel.
        if (f != null)
            f.invoke(this, ctx, cause);
        else
            super.exceptionCaught(ctx, cause);
        }
    
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        Var v = channelRegisteredVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.channelRegistered(ctx);
        }
    
    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Var v = channelRead0Var;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // Only the inherited channelRead reaches this, and only for messages acceptInboundMessage
        // allowed. So with no -channelRead0, each accepted message ends in AbstractMethodError.
        if (f != null)
            f.invoke(this, ctx, msg);
        else
            // the superclass method is abstract
            throw new AbstractMethodError("channelRead0");
        }
    
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        Var v = handlerAddedVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        if (f != null)
            f.invoke(this, ctx);
        else
            super.handlerAdded(ctx);
        }
    
    @Override
    public boolean equals(Object obj) {
        Var v = equalsVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The result is unboxed from Boolean, so nil throws NullPointerException. Without a
        // function, equality falls back to object identity.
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
        // Any Number is accepted and narrowed by intValue, which keeps the low 32 bits: a Clojure
        // long 4294967297 becomes 1.
        if (f != null) 
            return ((Number) f.invoke(this)).intValue();
        else
            return super.hashCode();
        }
    
    @Override
    public boolean acceptInboundMessage(Object msg) throws Exception {
        Var v = acceptInboundMessageVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // Decides which messages the inherited channelRead sends to channelRead0. The fallback
        // matches msg against the type the superclass was constructed with.
        if (f != null) 
            return (Boolean) f.invoke(this, msg);
        else
            return super.acceptInboundMessage(msg);
        }
    
    @Override
    public void ensureNotSharable() {
        Var v = ensureNotSharableVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The fallback throws IllegalStateException whenever isSharable is true. isSharable itself
        // goes through -isSharable, so with neither function bound this call always throws because
        // of the annotation.
        if (f != null)
            f.invoke(this);
        else
            super.ensureNotSharable();
        }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Var v = userEventTriggeredVar;
        IFn f = v.isBound() ? (IFn) v.get() : null;
        // The fallback passes evt to the next handler unchanged.
        if (f != null)
            f.invoke(this, ctx, evt);
        else
            super.userEventTriggered(ctx, evt);
        }
    
}
