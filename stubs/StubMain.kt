// Test/start stand-in for the app's HTTP API: runs the stub server by hand (port from args or 8787).
package cz.valbetia.stubs

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8787
    val seed = args.getOrNull(1) ?: "stubs/seed.json"
    val server = StubServer(port, seed)
    server.start()
    println("Stub API listening on ${server.baseUrl} (seed $seed); Ctrl+C stops it")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
