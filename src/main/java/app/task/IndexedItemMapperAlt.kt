/*
 * The same index-to-mapper adapter for JSONObject lists; an out-of-range index throws.
 */
package app.task

import org.json.JSONObject

class IndexedItemMapperAlt(
    private val mapper: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = mapper.invoke(items[index])
}
