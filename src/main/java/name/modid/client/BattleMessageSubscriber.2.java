package name.modid.client;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;

public class BattleMessageSubscriber {

    // Transform packet
    public static void onBattleTransformPacket(BattleTransformPokemonPacket packet) {
        try {
            // Throwable is caught below so a failure here never escapes into the packet handler.
            if (packet == null) return;
            
            // Mega detection is left to message parsing; the packet is only logged here
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Transform packet received - PNX: {} (NOT marking as mega - handled by message parsing)", packet.getPnx());
            
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error processing transform packet", t);
        }
    }
    
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    /**
     * Holds text fragments until terminal punctuation arrives or a later message comes more than
     * 100 ms after the last one.
     */
    private static final StringBuilder messageBuffer = new StringBuilder(); // Buffer for multi-line messages
    private static long lastBufferMessageTime = 0;
    private static String localPlayerName = null; // Store local player name
    private static boolean translationKeyDebugLogging;
    
    private static Class<?> cachedCobblemonClientClass = null;
    private static Object cachedCobblemonClientInstance = null;
    private static Method cachedGetBattleMethod = null;
    private static boolean reflectionCacheInitialized = false;
    
    /**
     * The flag is set only after all three lookups succeed, so any failure leaves it false and
     * tick() retries on every call.
     */
    private static void initReflectionCache() {
        if (reflectionCacheInitialized) return;
        try {
            cachedCobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field instanceField = cachedCobblemonClientClass.getField("INSTANCE");
            cachedCobblemonClientInstance = instanceField.get(null);
            cachedGetBattleMethod = cachedCobblemonClientInstance.getClass().getMethod("getBattle");
            reflectionCacheInitialized = true;
        } catch (Exception e) {
            // Silently fail - will retry next tick
        }
    }
    
    public static void tick() {
        tickCounter++;
        
        try {
            class_310 mc = class_310.method_1551();
            // With no local player, a battle that is still subscribed is torn down before
            // returning.
            if (mc.field_1724 == null) {
                if (subscribed) {
                    reset();
                }
                return;
            }
            
            // Store local player name once
            if (localPlayerName == null && mc.field_1724.method_5477() != null) {
                localPlayerName = mc.field_1724.method_5477().getString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
            }
            
            // Get battle object via reflection - USE CACHED REFLECTION
            initReflectionCache();
            if (!reflectionCacheInitialized || cachedGetBattleMethod == null || cachedCobblemonClientInstance == null) {
                return;
            }
            
            Object battle = cachedGetBattleMethod.invoke(cachedCobblemonClientInstance);
            
            // Battle ended or is not available: clear state only if we had subscribed.
            if (battle == null) {
                if (subscribed) {
                    reset();
                }
                return;
            }
            
            // Check if this is a different battle
            if (battle != lastBattle) {
                // Skips reset for the very first battle, when nothing is recorded yet and nothing
                // is subscribed.
                if (lastBattle != null || subscribed) {
                    reset();
                }
                lastBattle = battle;
                subscribed = false;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] New battle detected!");
                
                // Check player's team for Weather Rock on battle start
                checkPlayerWeatherRock(battle);
                
                // Check player's team for Light Clay on battle start
                checkPlayerLightClay(battle);
                
                // Extract opponent Pokemon from battle object
                extractOpponentPokemonFromBattle(battle);
            }
            
            // Subscribe if not already
            if (!subscribed) {
                // If subscribing fails, subscribed stays false, so this is attempted again on each
                // tick until it succeeds.
                subscribeToMessages(battle);
            }
            
        } catch (Exception e) {
            // Ignore errors
        }
    }
    
    private static void subscribeToMessages(Object battle) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribing via reflection");
            
            // Get messages queue
            java.lang.reflect.Method getMessages = battle.getClass().getMethod("getMessages");
            Object messageQueue = getMessages.invoke(battle);
            
            // Find subscribe method
            java.lang.reflect.Method subscribeMethod = null;
            // The first public one-argument "subscribe" is taken. getMethods has no defined order,
            // so with overloads the choice is not fixed.
            for (java.lang.reflect.Method m : messageQueue.getClass().getMethods()) {
                if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
                    subscribeMethod = m;
                    break;
                }
            }
            
            if (subscribeMethod == null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No subscribe method found");
                return;
            }
            
            // Create Kotlin Function1 proxy
            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
            
            // Cache Kotlin Unit reference - needed for ALL proxy invocations
            final Object kotlinUnit;
            try {
                Class<?> unitClass = Class.forName("kotlin.Unit");
                kotlinUnit = unitClass.getField("INSTANCE").get(null);
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to cache Kotlin Unit");
                return;
            }
            
            Object function1Proxy = java.lang.reflect.Proxy.newProxyInstance(
                function1Class.getClassLoader(),
                new Class<?>[]{function1Class},
                (proxy, method, args) -> {
                    // Only the single-argument invoke forwards a message; any other call on the
                    // proxy is answered without processing.
                    if (method.getName().equals("invoke") && args != null && args.length == 1) {
                        Object msg = args[0];
                        processMessage(msg);
                    }
                    // The Kotlin caller expects a Unit result, so the proxy must return it for
                    // invoke. It returns the same Unit for every other method called on the proxy
                    // as well.
                    return kotlinUnit; // Use cached Unit
                }
            );
            
            // Subscribe
            subscribeMethod.invoke(messageQueue, function1Proxy);
            // Set only once the subscribe call returns normally. An exception leaves it false so
            // tick() retries.
            subscribed = true;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribed successfully!");
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }
    
    // OPTIMIZED: Cached reflection for message processing
    private static void processMessage(Object msg) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] processMessage called with: {}",
                    msg != null ? msg.getClass().getName() : "null");
            // When translation-key diagnostics are enabled, log translation keys
            // read directly from the message object's accessors.
            if (translationKeyDebugLogging) {
                try {
                    // Runs only when diagnostics are on, and any failure per accessor is swallowed
                    // so message processing continues.
                    for (String m : DEBUG_ACCESSOR_METHOD_NAMES) {
                        try {
                            Method method = getCachedMethod(msg.getClass(), m);
                            if (method != null) {
                                Object r = method.invoke(msg);
                                if (r instanceof class_2561 c) {
                                    var tc0 = tryGetTranslatableContents(c);
                                    if (tc0 != null && shouldDebugLogKey(tc0.method_11022())) {
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}",
                                                m, tc0.method_11022(), tc0.method_11023() != null ? tc0.method_11023().length : 0);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
            
            // Translation keys are handled for every message, including those whose text turns out
            // empty below.
            List<class_2588> foundKeys = extractAllTranslatableContents(msg);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found {} translation keys in message", foundKeys.size());
            
            for (class_2588 tc : foundKeys) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing key: {}", tc.method_11022());

                // Filtered debug capture: only enabled keys are logged.
                if (shouldDebugLogKey(tc.method_11022())) {
                    try {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK: {} args={}", tc.method_11022(), tc.method_11023() != null ? tc.method_11023().length : 0);
                    } catch (Throwable ignored) {}
                }
                processTranslatableMessage(tc);
            }
            
            // BUFFER: Get raw message text
            String text = extractTextFromFormattedCharSequence(msg);
            // Empty text never touches the buffer or its timestamp.
            if (text == null || text.isEmpty()) {
                return;
            }
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Raw message: '{}'", text);
            
            // Time-based buffering: if last message was > 100ms ago, flush buffer
            long currentTime = System.currentTimeMillis();
            // A fragment arriving more than 100 ms after the previous one starts a new message, so
            // the old buffer is sent first. For example, "Pikachu used" at t=1000 and
            // "Thunderbolt!" at t=1150 are logged as two messages. The flush only happens when a
            // later message arrives, so a stale fragment waits until then.
            if (messageBuffer.length() > 0 && (currentTime - lastBufferMessageTime) > 100) {
                String bufferedMsg = messageBuffer.toString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing buffered: '{}'", bufferedMsg);
                BattleLogger.addBattleMessage(bufferedMsg);
                messageBuffer.setLength(0);
            }
            
            // Add to buffer
            if (messageBuffer.length() > 0) {
                messageBuffer.append(" "); // Space between parts
            }
            // Fragments are trimmed and joined with single spaces, so the logged line has no
            // doubled whitespace at the joins.
            messageBuffer.append(text.trim());
            lastBufferMessageTime = currentTime;
            
            // Process if this looks like a terminal message
            String trimmed = text.trim();
            // Only text ending in "!", "." or "?" completes a message. Fragments without that
            // punctuation stay buffered and are joined to whatever follows within 100 ms.
            if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                String bufferedMsg = messageBuffer.toString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing complete: '{}'", bufferedMsg);
                BattleLogger.addBattleMessage(bufferedMsg);
                messageBuffer.setLength(0);
            }
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
        }
    }
    
    private static java.util.List<class_2588> extractAllTranslatableContents(Object msg) {
        java.util.List<class_2588> out = new java.util.ArrayList<>();
        // Identity comparison is used so objects with custom equals are still visited
        // individually.
        java.util.Set<Object> visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        try {
            extractAllTranslatableContents0(msg, out, visited, 0);
        } catch (Throwable ignored) {}
        return out;
    }

    private static void extractAllTranslatableContents0(Object obj, java.util.List<class_2588> out, java.util.Set<Object> visited, int depth) {
        // Depth starts at 0, so at most seven levels are walked. The identity-based visited set
        // stops cycles and repeat visits, while equal but distinct objects are each still walked.
        if (obj == null || depth > 6) return;
        if (visited.contains(obj)) return;
        visited.add(obj);

        // Unwrap Minecraft Component tree (handles nested args)
        if (obj instanceof class_2561 c) {
            class_2588 tc = tryGetTranslatableContents(c);
            if (tc != null) {
                out.add(tc);
            }

            // Also walk translatable args (some payloads nest Components inside args)
            try {
                var contents = c.method_10851();
                // Arguments of a translatable component may themselves be Components, so each one
                // is walked one level deeper.
                if (contents instanceof class_2588 t) {
                    Object[] args = t.method_11023();
                    if (args != null) {
                        for (Object a : args) {
                            extractAllTranslatableContents0(a, out, visited, depth + 1);
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // A Component is not searched through the accessor names below; only its translatable
            // arguments are descended into.
            return;
        }

        // Arrays
        if (obj.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = java.lang.reflect.Array.get(obj, i);
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }

        // Iterables
        if (obj instanceof Iterable<?>) {
            for (Object a : (Iterable<?>) obj) {
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }

        // Cobblemon message objects: try common accessors
        for (String m : ACCESSOR_METHOD_NAMES) {
            try {
                var method = getCachedMethod(obj.getClass(), m);
                if (method != null) {
                    Object r = method.invoke(obj);
                    extractAllTranslatableContents0(r, out, visited, depth + 1);
                }
            } catch (Throwable ignored) {}
        }
    }
    
    // Accessor names tried on message objects, with per-class method caches
    private static final String[] ACCESSOR_METHOD_NAMES;

    private static final String[] DEBUG_ACCESSOR_METHOD_NAMES;
    private static final java.util.Map<Class<?>, java.util.Map<String, Method>> methodCache;
    private static final java.util.Map<Class<?>, java.util.Set<String>> methodNotFoundCache;
    
    private static class_2588 tryGetTranslatableContents(class_2561 component) {
        try {
            if (component == null) return null;
            var contents = component.method_10851();
            if (!(contents instanceof class_2588 tc)) {
                return null;
            }
            return tc;
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * This only finds public no-arg methods. A NoSuchMethodException is remembered per class so
     * the lookup is never repeated, but any other failure is not cached and is retried on the next
     * call.
     */
    private static Method getCachedMethod(Class<?> clazz, String methodName) {
        // Check if we already know this method doesn't exist on this class
        java.util.Set<String> notFound = methodNotFoundCache.get(clazz);
        if (notFound != null && notFound.contains(methodName)) {
            return null; // Already tried and failed
        }
        
        // Check cache
        java.util.Map<String, Method> classMethods = methodCache.get(clazz);
        if (classMethods != null) {
            Method cached = classMethods.get(methodName);
            if (cached != null) {
                return cached;
            }
        }
        
        // Try to find the method
        try {
            Method method = clazz.getMethod(methodName);
            // Cache it
            methodCache.computeIfAbsent(clazz, k -> new java.util.concurrent.ConcurrentHashMap<>())
                       .put(methodName, method);
            return method;
        } catch (NoSuchMethodException e) {
            // Remember that this method doesn't exist
            methodNotFoundCache.computeIfAbsent(clazz, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                               .add(methodName);
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}
