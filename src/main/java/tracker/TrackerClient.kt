package tracker

interface TrackerClient {
    fun report(action: String, properties: Map<String, String>)
}
