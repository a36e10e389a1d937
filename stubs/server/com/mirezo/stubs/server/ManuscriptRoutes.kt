package com.mirezo.stubs.server

import com.mirezo.stubs.server.ApiServer.ApiError
import java.net.URLDecoder
import java.util.WeakHashMap

/**
 * The server stand-in's routes for this part of the app: `News/...`, the manuscripts (drafts,
 * submissions, audits) and their categories and audit processes, kept in memory.
 * Status: 2 draft, 4 under audit, 1 passed, 5 rejected (back among the drafts).
 */
class ManuscriptRoutes(private val server: ApiServer) {

    class Article(
        val id: Int, val owner: UserRoutes.User, var title: String, var content: String,
        var coverImg: List<String>, var categoryId: Int, var status: Int, var auditId: Int = 0,
        val createTime: Long = now(), var updateTime: Long = now(), val articleType: Int = 1,
    )

    class AuditRecord(val auditor: Int, val article: Article, val status: Int, val createTime: Long = now())

    val articles = LinkedHashMap<Int, Article>()
    val records = ArrayList<AuditRecord>()
    val categories = arrayListOf<Map<String, Any>>(mapOf("id" to 1, "name" to "新闻"), mapOf("id" to 2, "name" to "通知"))
    /** Audit processes: id, title, the number of nodes an article passes through. */
    val processes = arrayListOf(Triple(1, "部门审核", 1), Triple(2, "两级审核", 2))
    private var nextId = 1

    /** Stores an article of [owner] in [status], as if the app had saved or submitted it. */
    fun add(owner: UserRoutes.User, title: String, status: Int, auditId: Int = 1): Article =
        Article(nextId++, owner, title, "<p>$title</p>", listOf("http://img/$title.jpg"), 1, status, auditId)
            .also { articles[it.id] = it }

    private fun <T> page(req: ApiServer.Request, list: List<T>): List<T> {
        val page = req.param("page")?.toIntOrNull() ?: 1
        val num = req.param("num")?.toIntOrNull() ?: 10
        return list.drop((page - 1) * num).take(num)
    }

    private fun own(req: ApiServer.Request, id: Int): Article {
        val article = articles[id] ?: throw ApiError(1, "稿件不存在")
        if (article.owner != server.userOf(req)) throw ApiError(1, "无权操作该稿件")
        return article
    }

    private fun previewUrl(a: Article) = "${server.url}/news/preview?id=${a.id}"

    private fun item(a: Article): Map<String, Any?> = mapOf(
        "id" to a.id, "articleType" to a.articleType, "auditId" to a.auditId, "author" to a.owner.name,
        "createTime" to a.createTime, "updateTime" to a.updateTime, "nowNode" to if (a.status == 4) 1 else 0,
        "totalNode" to (processes.find { it.first == a.auditId }?.third ?: 0), "previewUrl" to previewUrl(a),
        "redirectLink" to "", "soldierId" to a.owner.id, "uin" to a.owner.id, "status" to a.status, "title" to a.title,
        "reviewer" to listOf("审核员"), "coverImg" to a.coverImg, "coverImgType" to if (a.coverImg.size == 3) 3 else 1,
        "content" to a.content, "categoryId" to a.categoryId,
    )

    /** Fields of createArticle / updateArticle; status 4 with auditId 0 publishes at once. */
    private fun fill(req: ApiServer.Request, a: Article): Article {
        a.title = req.require("title")
        a.content = URLDecoder.decode(req.param("content").orEmpty(), "UTF-8")
        a.coverImg = req.param("coverImg").orEmpty().split(',').filter { it.isNotEmpty() }
        a.categoryId = req.param("categoryId")?.toIntOrNull() ?: -1
        a.auditId = req.param("auditId")?.toIntOrNull() ?: 0
        a.status = req.param("status")?.toIntOrNull() ?: 2
        a.updateTime = now()
        if (a.status == 4) {
            if (a.coverImg.size != 1 && a.coverImg.size != 3) throw ApiError(1, "封面图须为一张或三张")
            if (categories.none { it["id"] == a.categoryId }) throw ApiError(1, "分类不存在")
            if (a.auditId == 0) a.status = 1
            else if (processes.none { it.first == a.auditId }) throw ApiError(1, "审核流程不存在")
        }
        return a
    }

    fun register() {
        byServer[server] = this
        server.route("News/getCategories") { req ->
            server.userOf(req)
            mapOf("list" to categories.mapIndexed { i, c ->
                mapOf<String, Any>("aid" to 0, "childId" to 0, "createTime" to 0, "isTimeShow" to 0, "orderNum" to i, "uin" to 0) + c
            })
        }
        server.route("News/createCategory") { req ->
            server.userOf(req)
            val name = req.require("name")
            if (categories.any { it["name"] == name }) throw ApiError(1, "分类已存在")
            val id = categories.size + 1
            categories.add(mapOf("id" to id, "name" to name))
            id.toString()
        }
        server.route("News/getAuditList") { req ->
            server.userOf(req)
            processes.mapIndexed { i, p -> mapOf("id" to p.first, "title" to p.second, "isSelect" to if (i == 0) 1 else 0) }
        }
        server.route("News/createArticle") { req ->
            val a = fill(req, Article(nextId, server.userOf(req), "", "", emptyList(), -1, 2))
            articles[nextId++] = a
            a.id.toString()
        }
        server.route("News/updateArticle") { req ->
            val a = own(req, req.require("id").toInt())
            if (a.status != 2 && a.status != 5) throw ApiError(1, "稿件不可编辑")
            fill(req, a).id.toString()
        }
        server.route("News/deleteDraftsArticle") { req ->
            val a = own(req, req.require("articleId").toInt())
            if (a.status != 2 && a.status != 5) throw ApiError(1, "只能删除草稿")
            articles.remove(a.id)
            "删除成功"
        }
        server.route("News/getArticleInfo") { req ->
            server.userOf(req)
            item(articles[req.require("articleId").toInt()] ?: throw ApiError(1, "稿件不存在"))
        }
        server.route("News/getArticleFromDrafts") { req ->
            val user = server.userOf(req)
            page(req, articles.values.filter { it.owner == user && (it.status == 2 || it.status == 5) }.reversed()).map(::item)
        }
        server.route("News/getUserAuditArticleList") { req ->
            val user = server.userOf(req)
            page(req, articles.values.filter { it.owner == user && it.status == 4 }.reversed()).map(::item)
        }
        server.route("News/getArticleList") { req ->
            val user = server.userOf(req)
            page(req, articles.values.filter { it.owner == user && it.status == 1 }.reversed()).map(::item)
        }
        server.route("News/getAuditArticleList") { req ->
            server.userOf(req)
            page(req, articles.values.filter { it.status == 4 }).map(::item)
        }
        server.route("News/auditArticle") { req ->
            val user = server.userOf(req)
            val a = articles[req.require("articleId").toInt()] ?: throw ApiError(1, "稿件不存在")
            val status = req.require("status").toInt()
            if (a.status != 4) throw ApiError(1, "稿件不在审核中")
            if (status != 1 && status != 5) throw ApiError(1, "审核状态错误")
            a.status = status
            a.updateTime = now()
            records.add(AuditRecord(user.id, a, status))
            "审核成功"
        }
        server.route("News/getNextAuditArticle") { req ->
            server.userOf(req)
            val waiting = articles.values.filter { it.status == 4 }
            mapOf("count" to waiting.size, "nextArticleId" to (waiting.firstOrNull()?.id ?: 0))
        }
        server.route("News/getAuditRecordList") { req ->
            val user = server.userOf(req)
            page(req, records.filter { it.auditor == user.id }.reversed()).map { item(it.article) + mapOf("status" to it.status, "createTime" to it.createTime) }
        }
        server.route("/news/preview") { req ->
            val a = articles[req.require("id").toInt()] ?: throw ApiError(1, "稿件不存在")
            ApiServer.Raw("<html><body><h1>${a.title}</h1>${a.content}</body></html>")
        }
    }

    companion object {
        private val byServer = WeakHashMap<ApiServer, ManuscriptRoutes>()

        fun of(server: ApiServer): ManuscriptRoutes = byServer[server]!!

        fun now() = System.currentTimeMillis() / 1000
    }
}
