// Stand-in for the IDE platform: actions, and the toolbars and menus that show and perform them.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import javax.swing.AbstractButton
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JToggleButton
import javax.swing.JToolBar
import javax.swing.SwingConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import standin.StandInApp

enum class ActionUpdateThread { EDT, BGT }

class Presentation(var text: String? = null, var description: String? = null, var icon: Icon? = null) {
  var isEnabled: Boolean = true

  internal fun copy() = Presentation(text, description, icon).also { it.isEnabled = isEnabled }
}

class AnActionEvent(val project: Project?, val presentation: Presentation)

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text, description, icon)

  /** Sets the enabled state and texts of [e]'s presentation; by default the action is enabled. */
  open fun update(e: AnActionEvent) {
    e.presentation.isEnabled = true
  }

  abstract fun actionPerformed(e: AnActionEvent)

  /** This host updates every action on the event thread, whichever thread the action asks for. */
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

abstract class ToggleAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  abstract fun isSelected(e: AnActionEvent): Boolean

  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

internal class Separator(val text: String?)

/** Actions, separators and nested groups; a toolbar shows a nested group as a menu. */
class DefaultActionGroup(name: String? = null, popup: Boolean = false) {
  val templatePresentation = Presentation(name)
  internal val children = ArrayList<Any>()

  fun add(action: AnAction) {
    children += action
  }

  fun add(group: DefaultActionGroup) {
    children += group
  }

  fun addSeparator(text: String? = null) {
    children += Separator(text)
  }
}

class DataKey<T : Any>(name: String)

object CommonDataKeys {
  @JvmField val NAVIGATABLE = DataKey<com.intellij.pom.Navigatable>("Navigatable")
  @JvmField val NAVIGATABLE_ARRAY = DataKey<Array<com.intellij.pom.Navigatable>>("NavigatableArray")
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
}

interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)
}

/** The data that [component] or the nearest of its parents that is a [UiDataProvider] gives for [key]. */
internal fun <T : Any> dataOf(component: Component?, key: DataKey<T>): T? {
  var c = component
  while (c != null) {
    if (c is UiDataProvider) {
      val collected = HashMap<DataKey<*>, Any>()
      c.uiDataSnapshot(object : DataSink {
        override fun <V : Any> set(key: DataKey<V>, data: V?) {
          if (data != null) collected[key] = data
        }
      })
      @Suppress("UNCHECKED_CAST")
      (collected[key] as T?)?.let { return it }
    }
    c = c.parent
  }
  return null
}

/** The project whose window or tool window holds [component]. */
internal fun projectOf(component: Component?): Project? {
  var c = component
  while (c != null) {
    ((c as? JComponent)?.getClientProperty(Project::class.java) as? Project)?.let { return it }
    c = c.parent
  }
  return null
}

/** Updates [action] for [project] and performs it when the update leaves it enabled. */
internal fun perform(action: AnAction, project: Project?) {
  val presentation = action.templatePresentation.copy()
  action.update(AnActionEvent(project, presentation))
  if (presentation.isEnabled) action.actionPerformed(AnActionEvent(project, presentation))
}

/** Shows the state of [action] on [button] after updating it: texts, icon, enabled and, for a toggle, selected. */
private fun show(button: AbstractButton, action: AnAction, project: Project?) {
  val presentation = action.templatePresentation.copy()
  val event = AnActionEvent(project, presentation)
  action.update(event)
  button.text = presentation.text
  button.toolTipText = presentation.description ?: presentation.text
  button.icon = presentation.icon
  button.isEnabled = presentation.isEnabled
  if (action is ToggleAction) button.isSelected = action.isSelected(event)
}

/** A menu item for each action of [group], check items for toggles; returns what refreshes their states. */
internal fun fillMenu(menu: Container, group: DefaultActionGroup, project: () -> Project?): () -> Unit {
  val refreshers = ArrayList<() -> Unit>()
  for (child in group.children) {
    when (child) {
      is Separator -> {
        menu.add(JPopupMenu.Separator())
        child.text?.let { menu.add(JMenuItem(it).apply { isEnabled = false }) }
      }
      is AnAction -> {
        val item = if (child is ToggleAction) JCheckBoxMenuItem() else JMenuItem()
        refreshers += { show(item, child, project()) }
        item.addActionListener { perform(child, project()) }
        menu.add(item)
      }
    }
  }
  return { refreshers.forEach { it() } }
}

class ActionToolbar internal constructor(group: DefaultActionGroup, horizontal: Boolean) {
  var targetComponent: JComponent? = null
  val component: JComponent = JToolBar(if (horizontal) SwingConstants.HORIZONTAL else SwingConstants.VERTICAL).apply { isFloatable = false }
  private val refreshers = ArrayList<() -> Unit>()

  init {
    component.putClientProperty(ActionToolbar::class.java, this)
    val project = { projectOf(targetComponent ?: component) }
    for (child in group.children) {
      when (child) {
        is Separator -> (component as JToolBar).addSeparator()
        is DefaultActionGroup -> {
          val menu = JMenu(child.templatePresentation.text).apply { icon = child.templatePresentation.icon }
          val refreshItems = fillMenu(menu, child, project)
          menu.addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) = refreshItems()
            override fun menuDeselected(e: MenuEvent) = refreshItems()
            override fun menuCanceled(e: MenuEvent) = refreshItems()
          })
          refreshers += refreshItems
          component.add(JMenuBar().apply { add(menu) })
        }
        is AnAction -> {
          val button = if (child is ToggleAction) JToggleButton() else JButton()
          refreshers += { show(button, child, project()) }
          button.addActionListener {
            perform(child, project())
            refresh()
          }
          component.add(button)
        }
      }
    }
    refresh()
  }

  /** Updates every action of the toolbar, as the host does after each action and on its UI timer. */
  internal fun refresh() = refreshers.forEach { it() }
}

class ActionPopupMenu internal constructor(group: DefaultActionGroup) {
  var targetComponent: JComponent? = null

  val component: JPopupMenu = object : JPopupMenu() {
    override fun show(invoker: Component, x: Int, y: Int) {
      refreshItems()
      // Without a display there is no screen to show the menu on; the host keeps it instead.
      if (GraphicsEnvironment.isHeadless()) StandInApp.headlessPopup = this else super.show(invoker, x, y)
    }
  }
  private val refreshItems = fillMenu(component, group) { projectOf(targetComponent) }
}

class ActionManager internal constructor() {
  internal val groups = HashMap<String, DefaultActionGroup>()

  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar(group, horizontal)

  fun createActionPopupMenu(place: String, group: DefaultActionGroup) = ActionPopupMenu(group)

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = StandInApp.actionManager
  }
}
