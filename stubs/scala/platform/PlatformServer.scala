// Stand-in for the remote platform, which cannot be had here. It replaces the cli-xapi service
// (CLIXAPI), the worker API (runner.apis.WorkerAPI / APIs.WorkerAPI), the OAuth token routes
// (worker MuleAuthentication), the core-services check (common AccessDirectives) and the
// launcher's release repository (BatWrapper), serving only the routes those callers use, from an
// in-memory store seeded by a data file (stubs/platform-data.json).
package platform

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.zip.ZipInputStream
import java.util.{Base64, UUID}

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{ETag, EntityTag}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{Directive, Directive0, Directive1, Route}
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.typesafe.config.ConfigFactory

import scala.collection.concurrent.TrieMap
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

case class User(username: String, password: String, organizationId: String, organizationName: String)
/** organizationId None or "public" marks a shared target; secret enables X-TARGET-ID/X-TARGET-SECRET auth. */
case class Target(name: String, id: String, organizationId: Option[String], transport: String, secret: Option[String] = None)
case class Secret(organizationId: String, secretId: String, `type`: String, value: String)
/** kind is "ch1" (/accounts/oauth2/token) or "connectedApp" (/accounts/api/v2/oauth2/token). */
case class OAuthClient(kind: String, clientId: String, clientSecret: String)
case class Seed(users: Seq[User], targets: Seq[Target], secrets: Seq[Secret], oauthClients: Seq[OAuthClient],
                artifacts: Option[Map[String, String]])

case class Principal(name: String, organizationId: Option[String])

case class Schedule(id: String, testId: String, targetId: String, value: String, organizationId: String,
                    groupId: String, assetId: String, version: String, nextExecution: String, active: Boolean,
                    cron: String)

class Execution(val executionId: String, val executionNumber: Int, val organizationId: String, val testId: String,
                val configuration: Option[String], val artifactId: Option[String], val scheduleId: Option[String],
                val targetId: Option[String], val token: String) {
  private val statusLog = ListBuffer[String]()
  private val errorLog  = ListBuffer[Map[String, Any]]()
  @volatile var result: Option[String]      = None
  @volatile var analytics: Option[String]   = None
  @volatile var resultQuery: Option[String] = None

  def statuses: Seq[String]           = synchronized(statusLog.toList)
  def errors: Seq[Map[String, Any]]   = synchronized(errorLog.toList)
  def addStatus(status: String): Unit = synchronized(statusLog += status)
  def addError(error: Map[String, Any]): Unit = synchronized(errorLog += error)

  def json: Map[String, Any] = Map(
    "executionId" -> executionId, "executionNumber" -> executionNumber, "organizationId" -> organizationId,
    "testId" -> testId, "configuration" -> configuration, "artifactId" -> artifactId, "scheduleId" -> scheduleId,
    "targetId" -> targetId, "token" -> token, "statuses" -> statuses, "result" -> result,
    "analytics" -> analytics, "resultQuery" -> resultQuery, "errors" -> errors)
}

class PlatformServer private (seed: Seed, dataDir: File, repository: Option[File]) {
  import PlatformServer.mapper

  private implicit val system: ActorSystem = ActorSystem("platform", ConfigFactory.parseString(
    """akka.loglevel = WARNING
      |akka.http.server.parsing.max-content-length = 512m""".stripMargin).withFallback(ConfigFactory.load()))

  // The store
  val tokens: TrieMap[String, Principal]        = TrieMap()
  val registeredTargets: TrieMap[String, Target] = TrieMap()
  /** "groupId:assetId:version" -> artifactId */
  val assets: TrieMap[String, String]             = TrieMap()
  val artifacts: TrieMap[String, Array[Byte]]     = TrieMap(
    seed.artifacts.getOrElse(Map.empty).map { case (id, path) => id -> Files.readAllBytes(new File(dataDir, path).toPath) }.toSeq: _*)
  val schedules: TrieMap[String, Schedule]        = TrieMap()
  val executions: TrieMap[String, Execution]      = TrieMap()

  private var bindings: Seq[Http.ServerBinding] = Nil

  private def uuid() = UUID.randomUUID().toString

  /** Base64 of "name:uuid", so a token survives being sent as Basic credentials. */
  def issue(name: String, organizationId: Option[String]): String = {
    val token = Base64.getEncoder.encodeToString(s"$name:${uuid()}".getBytes(UTF_8))
    tokens.put(token, Principal(name, organizationId))
    token
  }

  private def newExecution(id: String, org: String, testId: String, configuration: Option[String],
                           artifactId: Option[String], scheduleId: Option[String], targetId: Option[String]) =
    synchronized {
      val number = executions.values.count(_.testId == testId) + 1
      val e = new Execution(id, number, org, testId, configuration, artifactId, scheduleId, targetId,
                            issue(s"execution-$id", Some(org)))
      executions.putIfAbsent(id, e).getOrElse(e)
    }

  /** Worker routes may name an execution this platform did not create; it is added on the fly. */
  private def executionFor(org: String, testId: String, id: String): Execution =
    executions.getOrElse(id, newExecution(id, org, testId, None, None, None, None))

  // Helpers

  private def read(body: String): Map[String, Any] =
    Try(mapper.readValue(body, classOf[Map[String, Any]])).toOption.flatMap(Option(_)).getOrElse(Map.empty)

  private def str(m: Map[String, Any], key: String): Option[String] = m.get(key).flatMap(Option(_)).map(_.toString)

  private def json(status: StatusCode, value: Any): Route =
    complete(HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, mapper.writeValueAsString(value))))

  private def notFound(what: String): Route = json(StatusCodes.NotFound, Map("message" -> s"$what not found"))

  private def bearerOrBasic(header: Option[String]): Option[String] = header.map(_.trim.split("\\s+", 2)).collect {
    case Array(scheme, token) if Set("bearer", "basic").contains(scheme.toLowerCase) => token.trim
  }

  private val principal: Directive1[Option[Principal]] =
    optionalHeaderValueByName("Authorization").map(h => bearerOrBasic(h).flatMap(tokens.get))

  private def refuse(allowed: Boolean): Directive0 =
    Directive[Unit](inner => if (allowed) inner(()) else json(StatusCodes.Unauthorized, Map("message" -> "Unauthorized")))

  /** A token this platform issued. */
  private val auth: Directive0 = principal.flatMap(p => refuse(p.isDefined))

  /** A token this platform issued, or a known X-TARGET-ID / X-TARGET-SECRET pair. */
  private val workerAuth: Directive0 =
    (principal & optionalHeaderValueByName("X-TARGET-ID") & optionalHeaderValueByName("X-TARGET-SECRET")).tflatMap {
      case (p, id, secret) =>
        refuse(p.isDefined || (id.isDefined && seed.targets.exists(t => id.contains(t.id) && t.secret.isDefined && t.secret == secret)))
    }

  private val formParts: Directive1[Map[String, Array[Byte]]] =
    entity(as[Multipart.FormData])
      .flatMap(form => onSuccess(form.toStrict(1.minute)))
      .map(_.strictParts.map(p => p.name -> p.entity.data.toArray).toMap)

  private def exchangeJson(zip: Array[Byte]): Option[Map[String, Any]] = Try {
    val in = new ZipInputStream(new ByteArrayInputStream(zip))
    Iterator.continually(in.getNextEntry).takeWhile(_ != null).find(_.getName == "exchange.json")
      .map(_ => mapper.readValue(in.readAllBytes(), classOf[Map[String, Any]]))
  }.toOption.flatten.flatMap(Option(_))

  private val cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))

  private def nextExecution(cron: String): String =
    Try(ExecutionTime.forCron(cronParser.parse(cron)).nextExecution(ZonedDateTime.now()).get.toString).getOrElse("")

  // A shared target has no organizationId key at all (the CLI reads a missing key as None).
  private def targetView(t: Target) =
    Map("name" -> t.name, "id" -> t.id, "transport" -> t.transport) ++ t.organizationId.map("organizationId" -> _)

  // Routes

  private val login: Route = (post & path("v1" / "auth" / "login") & entity(as[String])) { body =>
    val m = read(body)
    seed.users.find(u => str(m, "username").contains(u.username) && str(m, "password").contains(u.password)) match {
      case Some(u) =>
        json(StatusCodes.OK, Map(
          "token" -> issue(u.username, Some(u.organizationId)),
          "organizations" -> Seq(Map("id" -> u.organizationId, "name" -> u.organizationName)),
          "organizationId" -> u.organizationId, "organizationName" -> u.organizationName))
      case None => json(StatusCodes.Unauthorized, Map("message" -> "Invalid username or password"))
    }
  }

  private def oauth(kind: String): Route = entity(as[String]) { body =>
    val m = read(body)
    seed.oauthClients.find(c => c.kind == kind && str(m, "client_id").contains(c.clientId) &&
      str(m, "client_secret").contains(c.clientSecret) && str(m, "grant_type").contains("client_credentials")) match {
      case Some(c) => json(StatusCodes.OK, Map("access_token" -> issue(c.clientId, None), "token_type" -> "bearer"))
      case None    => json(StatusCodes.Unauthorized, Map("message" -> "Invalid client credentials"))
    }
  }

  private val accounts: Route = pathPrefix("accounts") {
    concat(
      (post & path("oauth2" / "token")) { oauth("ch1") },
      (post & path("api" / "v2" / "oauth2" / "token")) { oauth("connectedApp") },
      (get & path("api" / "me") & principal) {
        case Some(p) => json(StatusCodes.OK, Map("user" -> Map("username" -> p.name, "organizationId" -> p.organizationId)))
        case None    => json(StatusCodes.Unauthorized, Map("message" -> "Unauthorized"))
      }
    )
  }

  private def targetsRoute(org: String): Route = path("targets") {
    concat(
      (get & auth) {
        val shared = seed.targets.filter(t => t.organizationId.forall(o => o == "public" || o == org))
        json(StatusCodes.OK, (shared ++ registeredTargets.values.filter(_.organizationId.contains(org))).map(targetView))
      },
      (post & auth & entity(as[String])) { body =>
        val t = Target(str(read(body), "name").getOrElse(""), uuid(), Some(org), "DUMB")
        registeredTargets.put(t.id, t)
        json(StatusCodes.Created, t.id)
      }
    )
  }

  private def assetsRoute: Route = (post & path("assets" / Segment / Segment / Segment) & auth) { (group, asset, version) =>
    formParts { parts =>
      parts.get("file").filter(exchangeJson(_).isDefined) match {
        case None => json(StatusCodes.BadRequest, Map("message" -> "missing zip file, not a zip, or no valid exchange.json"))
        case Some(zip) =>
          val artifactId = uuid()
          assets.putIfAbsent(s"$group:$asset:$version", artifactId) match {
            case Some(_) => json(StatusCodes.Conflict, Map("message" -> s"$group:$asset:$version already exists"))
            case None =>
              artifacts.put(artifactId, zip)
              json(StatusCodes.Created, Map("groupId" -> group, "assetId" -> asset, "version" -> version, "artifactId" -> artifactId))
          }
      }
    }
  }

  private def schedulesRoute(org: String): Route = concat(
    (get & path("schedules") & auth) { json(StatusCodes.OK, schedules.values.filter(_.organizationId == org)) },
    (get & path("schedules" / Segment) & auth) { id =>
      schedules.get(id).filter(_.organizationId == org).map(json(StatusCodes.OK, _)).getOrElse(notFound("schedule"))
    },
    path("tests" / Segment / "schedules") { suite =>
      concat(
        (get & auth) {
          json(StatusCodes.OK, schedules.values.filter(s => s.organizationId == org && (suite == "*" || s.testId == suite)))
        },
        (post & auth & entity(as[String])) { body =>
          val m    = read(body)
          val cron = str(m, "cron").orElse(str(m, "value")).getOrElse("")
          val s = Schedule(uuid(), suite, str(m, "targetId").getOrElse(""), cron, org, str(m, "groupId").getOrElse(""),
                           str(m, "assetId").getOrElse(""), str(m, "version").getOrElse(""), nextExecution(cron), active = true, cron)
          schedules.put(s.id, s)
          json(StatusCodes.Created, Map("scheduleId" -> s.id))
        }
      )
    },
    path("tests" / Segment / "schedules" / Segment) { (_, id) =>
      schedules.get(id).filter(_.organizationId == org) match {
        case None => auth { notFound("schedule") }
        case Some(s) =>
          concat(
            (put & auth & entity(as[String])) { body =>
              val m    = read(body)
              val cron = str(m, "cron").getOrElse(s.cron)
              val active = m.get("active") match { case Some(b: Boolean) => b; case _ => s.active }
              val updated = s.copy(active = active, cron = cron, value = cron, nextExecution = nextExecution(cron))
              schedules.put(id, updated)
              json(StatusCodes.OK, updated)
            },
            (delete & auth) { schedules.remove(id); json(StatusCodes.OK, Map("scheduleId" -> id)) }
          )
      }
    }
  )

  private def executionsRoute(org: String): Route = concat(
    (post & path("executions") & auth & entity(as[String])) { body =>
      val m = read(body)
      (str(m, "groupId"), str(m, "assetId"), str(m, "version")) match {
        case (Some(g), Some(a), Some(v)) =>
          val testId = s"$g:$a:$v"
          val e = newExecution(uuid(), org, testId, str(m, "configurationId"), str(m, "artifactId").orElse(assets.get(testId)),
                               str(m, "scheduleId"), str(m, "targetId"))
          json(StatusCodes.Created, Map("executionId" -> e.executionId, "executionNumber" -> e.executionNumber, "workerToken" -> e.token))
        case _ => json(StatusCodes.BadRequest, Map("message" -> "groupId, assetId and version are required"))
      }
    },
    (get & path("executions" / Segment) & workerAuth) { id =>
      executions.get(id).filter(_.organizationId == org).map(e => json(StatusCodes.OK, e.json)).getOrElse(notFound("execution"))
    }
  )

  private def workerRoute(org: String): Route = concat(
    (put & path("tests" / Segment / "executions" / Segment) & workerAuth & entity(as[String])) { (testId, id, body) =>
      str(read(body), "status") match {
        case Some(status) =>
          executionFor(org, testId, id).addStatus(status)
          json(StatusCodes.OK, Map("executionId" -> id, "status" -> status))
        case None => json(StatusCodes.BadRequest, Map("message" -> "status is required"))
      }
    },
    (post & path("tests" / Segment / "executions" / Segment / "result") & workerAuth & extractUri) { (testId, id, uri) =>
      formParts { parts =>
        parts.get("result") match {
          case Some(result) =>
            val e = executionFor(org, testId, id)
            e.result = Some(new String(result, UTF_8))
            e.analytics = parts.get("analytics").map(new String(_, UTF_8))
            e.resultQuery = uri.rawQueryString
            json(StatusCodes.Created, Map("executionId" -> id))
          case None => json(StatusCodes.BadRequest, Map("message" -> "part `result` is required"))
        }
      }
    },
    (post & path("tests" / Segment / "executions" / Segment / "errors") & workerAuth & extractUri & entity(as[String])) {
      (testId, id, uri, body) =>
        executionFor(org, testId, id).addError(read(body) + ("query" -> uri.rawQueryString.orNull))
        json(StatusCodes.Created, Map("executionId" -> id))
    },
    (get & path("tests" / Segment / "executions" / Segment / "artifacts" / Segment) & workerAuth) { (_, _, artifactId) =>
      artifacts.get(artifactId).map(bytes => complete(HttpEntity(ContentTypes.`application/octet-stream`, bytes)))
        .getOrElse(notFound("artifact"))
    },
    (get & path("secrets" / Segment) & workerAuth) { secretId =>
      seed.secrets.find(s => s.organizationId == org && s.secretId == secretId)
        .map(s => json(StatusCodes.OK, Map("type" -> s.`type`, "key" -> Base64.getEncoder.encodeToString(s.value.getBytes(UTF_8)))))
        .getOrElse(notFound("secret"))
    }
  )

  private def repositoryRoute(dir: File): Route = {
    def versions: Seq[String] = Option(dir.listFiles).getOrElse(Array.empty[File]).toSeq
      .filter(d => new File(d, s"bat-cli-${d.getName}.zip").isFile).map(_.getName).sorted(PlatformServer.versionOrdering)
    concat(
      (get & path("maven-metadata.xml")) {
        val vs = versions
        if (vs.isEmpty) notFound("release")
        else complete(HttpEntity(ContentTypes.`text/xml(UTF-8)`,
          s"""<?xml version="1.0" encoding="UTF-8"?>
             |<metadata>
             |  <groupId>com.garletia.bat</groupId>
             |  <artifactId>bat-cli</artifactId>
             |  <versioning>
             |    <latest>${vs.last}</latest>
             |    <release>${vs.last}</release>
             |    <versions>
             |${vs.map(v => s"      <version>$v</version>").mkString("\n")}
             |    </versions>
             |  </versioning>
             |</metadata>
             |""".stripMargin))
      },
      ((get | head) & path(Segment / Segment)) { (version, name) =>
        if (name != s"bat-cli-$version.zip" || !versions.contains(version)) notFound("version")
        else {
          val bytes = Files.readAllBytes(new File(new File(dir, version), name).toPath)
          val sha1  = MessageDigest.getInstance("SHA-1").digest(bytes).map("%02x".format(_)).mkString
          respondWithHeader(ETag(EntityTag(sha1))) { complete(HttpEntity(ContentTypes.`application/octet-stream`, bytes)) }
        }
      }
    )
  }

  val route: Route = concat(
    login,
    accounts,
    pathPrefix("repository") { repository.map(repositoryRoute).getOrElse(reject) },
    pathPrefix(("v1" | "v2") / "organizations" / Segment) { org =>
      concat(targetsRoute(org), assetsRoute, schedulesRoute(org), executionsRoute(org), workerRoute(org))
    }
  )

  private def bind(ports: Seq[Int]): this.type = {
    bindings = ports.distinct.map(p => Await.result(Http().newServerAt("localhost", p).bind(route), 30.seconds))
    this
  }

  def stop(): Unit = {
    implicit val ec: ExecutionContext = system.dispatcher
    Await.result(Future.sequence(bindings.map(_.unbind())), 30.seconds)
    Await.result(system.terminate(), 30.seconds)
  }
}

object PlatformServer {
  val mapper: ObjectMapper = new ObjectMapper()
    .registerModule(DefaultScalaModule)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  /** Numeric parts compare as numbers, the rest as text: 1.10.0 is newer than 1.9.2. */
  val versionOrdering: Ordering[String] = (a: String, b: String) =>
    a.split("[.-]").zipAll(b.split("[.-]"), "0", "0").iterator.map { case (x, y) =>
      (Try(x.toInt).toOption, Try(y.toInt).toOption) match {
        case (Some(i), Some(j)) => i compare j
        case _                  => x compare y
      }
    }.find(_ != 0).getOrElse(0)

  def start(data: File, repository: Option[File] = None, cliPort: Int = 9999, workerPort: Int = 8080): PlatformServer = {
    val seed = mapper.readValue(data, classOf[Seed])
    new PlatformServer(seed, data.getAbsoluteFile.getParentFile, repository).bind(Seq(cliPort, workerPort))
  }

  def main(args: Array[String]): Unit = {
    val usage = "usage: platform.PlatformServer [--data=FILE] [--repository=DIR] [--cli-port=9999] [--worker-port=8080]"
    val opts = args.map(_.split("=", 2)).map {
      case Array(k, v) if Set("--data", "--repository", "--cli-port", "--worker-port").contains(k) => k -> v
      case _ => System.err.println(usage); sys.exit(2)
    }.toMap
    val data       = new File(opts.getOrElse("--data", "stubs/platform-data.json"))
    val repository = opts.get("--repository").map(new File(_))
    val cliPort    = opts.get("--cli-port").map(_.toInt).getOrElse(9999)
    val workerPort = opts.get("--worker-port").map(_.toInt).getOrElse(8080)
    start(data, repository, cliPort, workerPort)
    println(s"platform: data ${data.getPath}")
    println(s"platform: cli-xapi on http://localhost:$cliPort, worker API on http://localhost:$workerPort")
    repository.foreach(r => println(s"platform: repository ${r.getPath} on http://localhost:$cliPort/repository and :$workerPort/repository"))
  }
}
