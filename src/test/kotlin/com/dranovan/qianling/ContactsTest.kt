/*
 * Drives the contacts tab and the one-to-one chat for two users of one StandIn, switching the
 * signed-in user without composing again. setContent runs once, and each later show only changes
 * who and shown, which are the key that rebuilds the subtree, so each switch behaves like a fresh
 * sign-in. chatPeer makes the same content show ContactChatScreen instead of the list. Other tests
 * cover groups, clearing and searching chats, the local ChatCache, and a fish that answers through
 * a model server run as a Python script.
 */
package com.dranovan.qianling

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatCache
import com.dranovan.qianling.data.ChatMsg
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.ContactChatScreen
import com.dranovan.qianling.ui.ContactsScreen
import com.dranovan.qianling.ui.theme.QianlingTheme
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts tab (ContactsScreen, as HomeScreen's 通讯录 tab composes it) for two users, switched between. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val rule = contentComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = StandIn()
    private lateinit var a: String
    private lateinit var b: String
    /**
     * The token whose tab is shown; part of the key, so changing it recreates the screen.
     */
    private var who by mutableStateOf("")
    /**
     * How many times show ran; the first run calls setContent, later ones only bump this key.
     */
    private var shown by mutableStateOf(0)
    /**
     * When set, the composed content is the chat with this user id instead of the contacts list.
     */
    private var chatPeer by mutableStateOf<String?>(null)
    /**
     * Caches each token's user id so switching back does not call Api.me again.
     */
    private val ids = HashMap<String, String>()
    /**
     * Set through ContactsScreen's callback when it opens a chat.
     */
    private var chatOpen = false

    @Before fun signIn() {
        Api.base = server.base
        a = Api.register("小青", "pw").token
        b = Api.register("阿白", "pw").token
    }

    @After fun stop() = server.close()

    /** Shows the tab anew as [user], as after signing in (the saved id is that user's). */
    private fun show(user: String) {
        // The saved id has to be this user's before the screen reads it.
        Prefs.saveMyId(ctx, ids.getOrPut(user) { Api.me(user).first.id })
        who = user
        // A test may call setContent only once. The counter is compared before it is incremented,
        // so only the first call composes, and every later call changes the key instead.
        if (shown++ == 0) rule.setContent { QianlingTheme { key(who, shown) {
            val peer = chatPeer
            if (peer != null) ContactChatScreen(who, "阿白", "", "", peer, null) {} else ContactsScreen(who) { chatOpen = it }
        } } }
        // Waits for a label that only the chosen screen shows, as proof the new composition is up.
        rule.waitForText(if (chatPeer == null) "通讯录" else "更多")
    }

    private fun click(text: String) { rule.waitForText(text); rule.onNodeWithText(text).performClick() }
    private fun type(field: String, text: String) = rule.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)
    /**
     * Each side requesting the other is how the tests make two users friends without going through
     * the screens.
     */
    private fun friends() { Api.requestFriend(a, "阿白"); Api.requestFriend(b, "小青") }

    /** Sends [text] from the open chat and waits until it has gone (the field is empty again). */
    private fun send(text: String) {
        rule.waitForText("说点什么…")
        type("说点什么…", text)
        click("发送")
        // The placeholder shows again only once the field has been emptied after sending.
        rule.waitForText("说点什么…")
    }

    @Test fun listsRequestsFriendsAndGroups() {
        val c = Api.register("老王", "pw").token
        Api.requestFriend(c, "小青")
        friends()
        Api.createGroup(a, "周末钓鱼")
        show(a)
        // A pending request from the third user shows with the request line, next to the existing
        // friend.
        rule.waitForText("老王")
        rule.waitForText("想加你为好友")
        rule.waitForText("阿白")
        click("群聊 1")
        rule.waitForText("周末钓鱼")
    }

    @Test fun searchRequestAndAgreeMakesBothFriends() {
        show(a)
        click("加好友")
        type("用户名 / UID / 昵称", "阿白")
        click("搜索")
        rule.waitForText("@阿白")
        click("加好友")
        rule.waitForText("申请发出去了")
        // A request alone makes no friend: the sender's list stays empty until the other side
        // agrees.
        assertTrue(Api.contacts(a).first.isEmpty())
        show(b)
        rule.waitForText("想加你为好友")
        click("同意")
        rule.waitForText("已经成为好友了")
        rule.waitForText("好友 1")
        // Agreeing makes the friendship show on both sides.
        assertEquals(listOf("小青"), Api.contacts(b).first.map { it.username })
        assertEquals(listOf("阿白"), Api.contacts(a).first.map { it.username })
    }

    @Test fun directChatBothWaysAndTheCacheShowsItWithTheServerGone() {
        friends()
        show(a)
        click("阿白")
        send("今晚去钓鱼吗")
        assertTrue(chatOpen)
        show(b)
        click("小青")
        rule.waitForText("今晚去钓鱼吗")
        send("去！带上饵")
        show(a)
        click("阿白")
        // Moves the test clock 3.5 s on before waiting for the other user's message to appear.
        rule.mainClock.advanceTimeBy(3_500)
        rule.waitForText("去！带上饵")
        // The single friend's id, needed to open the chat directly once the server is gone.
        val bid = Api.contacts(a).first.single().id
        click("返回")
        // Closing the server makes every later request fail with a refused connection.
        server.close()
        chatPeer = bid
        show(a) // the chat again, the server not answering: the cache shows it
        // The error shows, yet both messages still appear because they come from the local cache.
        rule.waitForText("Connection refused")
        rule.waitForText("去！带上饵")
        rule.waitForText("今晚去钓鱼吗")
        chatPeer = null
        show(a)
    }

    @Test fun theCacheKeepsTheLast300() {
        // 350 messages with ids 1 to 350 go in; only the newest 300, ids 51 to 350, come back.
        ChatCache.save(ctx, "dm_u9", (1..350).map { ChatMsg(id = it.toLong(), text = "m$it") })
        assertEquals((51L..350L).toList(), ChatCache.load(ctx, "dm_u9").map { it.id })
    }

    @Test fun createAGroupAnotherJoinsByIdBothChat() {
        show(a)
        click("群聊 0")
        click("建群")
        type("群名字", "夜钓")
        click("+")
        rule.waitForText("群建好了")
        val gid = Api.groups(a).single().id
        // The group id comes from the server, and the row shows it with a member count of 1.
        rule.waitForText("群号 $gid · 1 人")
        show(b)
        click("群聊 0")
        click("加群")
        type("群号", gid)
        click("加入")
        // Joining by id raises the count to 2 in the joiner's list.
        rule.waitForText("群号 $gid · 2 人")
        click("夜钓")
        send("我来了")
        show(a)
        click("群聊 1")
        click("夜钓")
        rule.waitForText("我来了")
        send("欢迎")
        // The server holds both messages in the order they were sent.
        assertEquals(listOf("我来了", "欢迎"), Api.groupMessages(b, gid).map { it.text })
        click("返回")
    }

    @Test fun clearedChatStaysClearedAndSearchFindsAMessage() {
        friends()
        val bid = Api.contacts(a).first.single().id
        // One message each way, so the chat has two messages before it is cleared.
        Api.sendDm(b, Api.me(a).first.id, "明早五点集合")
        Api.sendDm(a, bid, "收到")
        show(a)
        type("搜名字 / UID / 聊天记录", "五点")
        // Lets the clock run before the search result is clicked.
        rule.mainClock.advanceTimeBy(400)
        click("明早五点集合")
        rule.waitForText("收到")
        click("更多")
        click("清空聊天记录")
        rule.waitForText("删除后不可恢复。")
        click("清空")
        rule.waitForText("还没有消息，先打个招呼吧")
        // Later clock time and a real pause give any refresh a chance to bring the messages back;
        // the empty state must remain.
        rule.mainClock.advanceTimeBy(3_500)
        Thread.sleep(300)
        rule.waitForText("还没有消息，先打个招呼吧")
        // Clearing empties only this user's side: the other user still has both messages, and the
        // local cache for this chat is empty too.
        assertTrue(Api.dmMessages(a, bid).isEmpty())
        assertEquals(2, Api.dmMessages(b, Api.me(a).first.id).size)
        assertTrue(ChatCache.load(ctx, "dm_$bid").isEmpty())
        click("返回")
    }

    @Test fun ownFishAnswersThroughTheModel() {
        val fish = Api.createFish(a, "泡泡", "爱吐泡泡", "")
        ChatModel().use { model ->
            Prefs.saveModelBase(ctx, model.base); Prefs.saveModel(ctx, "sk-test", "deepseek-v4-flash")
            show(a)
            click("泡泡")
            send("你好呀")
            rule.waitForText("泡泡听到你说「你好呀」")
            // The exchange is stored on the server: the user's line and the model's reply, in that
            // order.
            assertEquals(listOf("你好呀", "泡泡听到你说「你好呀」。"), Api.fishChat(a, fish.id).messages.map { it.text })
            click("返回")
            rule.waitForText("通讯录")
        }
    }
}

/** stubs/model.py on a free port, answering key sk-test. */
private class ChatModel : AutoCloseable {
    /**
     * Binds port 0 to get a free port number, then closes the socket so the script can bind it.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    /**
     * Runs the script from the working directory with stderr merged into stdout, so the first line
     * read below may come from either stream.
     */
    private val proc = ProcessBuilder("python3", "stubs/model.py", "--port", "$port")
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
    /**
     * Blocks until the script prints its first line, which must contain "listening"; if the
     * process exits first, readLine gives null and the check fails.
     */
    init { check(proc.inputStream.bufferedReader().readLine()?.contains("listening") == true) }
    /**
     * Kills the script and waits for it to exit, so the port is freed before the next test.
     */
    override fun close() { proc.destroy(); proc.waitFor() }
}
