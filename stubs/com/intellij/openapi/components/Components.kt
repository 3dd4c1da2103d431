// Stand-in for the IDE platform: services and their persisted state, kept in <project>/.idea/<file>.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import java.beans.Introspector
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)

interface PersistentStateComponent<T : Any> {
  fun getState(): T?

  fun loadState(state: T)
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

/** The child elements of this element with the tag [tag], or all of them. */
internal fun Element.children(tag: String?): List<Element> =
  (0 until childNodes.length).map(childNodes::item).filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

/**
 * Reads and writes the state of [State]-annotated components: each collection of strings of the state
 * bean is an `<option name="...">` holding a `<list>` or `<set>` of `<option value="..."/>`.
 */
internal object StateStorage {
  private fun file(project: Project, component: Any): Path? {
    val state = component.javaClass.getAnnotation(State::class.java) ?: return null
    val base = project.basePath ?: return null
    return Path.of(base, ".idea", state.storages.first().value)
  }

  private fun read(file: Path): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().let {
    if (Files.isRegularFile(file)) it.parse(file.toFile())
    else it.newDocument().apply { appendChild(createElement("project")).let { root -> (root as Element).setAttribute("version", "4") } }
  }

  /**
   * Only collection-typed bean properties are written and read back. Any other property of a state
   * bean is lost between sessions, unlike the platform's serializer, which also keeps string,
   * number and boolean properties.
   */
  private fun collections(state: Any) =
    Introspector.getBeanInfo(state.javaClass).propertyDescriptors.filter { Collection::class.java.isAssignableFrom(it.propertyType) }

  @Suppress("UNCHECKED_CAST")
  fun load(project: Project, component: PersistentStateComponent<*>) {
    val file = file(project, component) ?: return
    if (!Files.isRegularFile(file)) return
    val name = component.javaClass.getAnnotation(State::class.java).name
    val element = read(file).documentElement.children("component").firstOrNull { it.getAttribute("name") == name } ?: return
    val state = component.getState()!!.javaClass.getDeclaredConstructor().newInstance()
    for (property in collections(state)) {
      val option = element.children("option").firstOrNull { it.getAttribute("name") == property.name } ?: continue
      val values = option.children("list").plus(option.children("set")).flatMap { it.children("option") }.map { it.getAttribute("value") }
      (property.readMethod.invoke(state) as MutableCollection<String>).apply { clear(); addAll(values) }
    }
    (component as PersistentStateComponent<Any>).loadState(state)
  }

  fun save(project: Project, components: Collection<Any>) {
    components.filterIsInstance<PersistentStateComponent<*>>().groupBy { file(project, it) }.forEach { (file, group) ->
      if (file == null) return@forEach
      val document = read(file)
      for (component in group) {
        val state = component.getState() ?: continue
        val name = component.javaClass.getAnnotation(State::class.java).name
        document.documentElement.children("component").filter { it.getAttribute("name") == name }.forEach { document.documentElement.removeChild(it) }
        val element = document.createElement("component").apply { setAttribute("name", name) }
        for (property in collections(state)) {
          val values = property.readMethod.invoke(state) as Collection<*>
          val option = element.appendChild(document.createElement("option")) as Element
          option.setAttribute("name", property.name)
          val holder = option.appendChild(document.createElement(if (values is Set<*>) "set" else "list"))
          values.forEach { value -> (holder.appendChild(document.createElement("option")) as Element).setAttribute("value", value.toString()) }
        }
        document.documentElement.appendChild(element)
      }
      Files.createDirectories(file.parent)
      TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(file.toFile()))
    }
  }
}
