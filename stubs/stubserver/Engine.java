// Stand-in for the app server's action handling: records in memory, driven by a table of actions.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public class Engine {

    /** One entry of the action table. */
    static class Act {
        String op;
        String path;
        String mark;
        String markId;
        String wrap;
        String msg = "";
        String[] ids = {};
        String[] filters = {};
        String[] sets = {};
        boolean own;
        List<BiPredicate<Ctx, Map<String, Object>>> where = new ArrayList<>();
        BiFunction<Ctx, List<Map<String, Object>>, List<Map<String, Object>>> shape;
        BiConsumer<Ctx, Map<String, Object>> extra;
        Function<Ctx, Map<String, Object>> special;

        Act list(String path) { op = "list"; this.path = path; return this; }
        Act get(String path, String... ids) { op = "get"; this.path = path; this.ids = ids; return this; }
        /** Without ids every call adds a record; with ids it updates the matching one or adds. */
        Act put(String path, String... ids) { op = "put"; this.path = path; this.ids = ids; return this; }
        Act del(String path, String... ids) { op = "del"; this.path = path; this.ids = ids; return this; }
        /** sets: "field=value", value "$param", "#today" or a literal. */
        Act set(String path, String... sets) { op = "set"; this.path = path; this.sets = sets; return this; }
        Act mark(String path, String mark, String... ids) { op = "mark"; this.path = path; this.mark = mark; this.ids = ids; return this; }
        Act unmark(String path, String mark, String... ids) { mark(path, mark, ids); op = "unmark"; return this; }
        Act special(Function<Ctx, Map<String, Object>> f) { op = "special"; special = f; return this; }
        Act id(String... ids) { this.ids = ids; return this; }
        Act own() { own = true; return this; }
        Act marked(String mark, String idField) { this.mark = mark; markId = idField; return this; }
        /** "param~f1,f2" contains, "param^f" prefix of a listed code, "param=f" equal, "param@f" shares a code, "param>f" f >= param, "param<f" f <= param. */
        Act filter(String... filters) { this.filters = filters; return this; }
        Act where(BiPredicate<Ctx, Map<String, Object>> p) { where.add(p); return this; }
        Act is(String field, String value) { return where((c, r) -> value.equals(str(r.get(field)))); }
        Act wrap(String key) { wrap = key; return this; }
        Act shape(BiFunction<Ctx, List<Map<String, Object>>, List<Map<String, Object>>> f) { shape = f; return this; }
        Act extra(BiConsumer<Ctx, Map<String, Object>> f) { extra = f; return this; }
        Act msg(String msg) { this.msg = msg; return this; }
    }

    /** One request: its merged parameters, the caller's account and the URLs of its uploaded files. */
    public static class Ctx {
        final Map<String, String> params;
        final Map<String, Object> acc;
        final List<String> uploads;

        Ctx(Map<String, String> params, Map<String, Object> acc, List<String> uploads) {
            this.params = params;
            this.acc = acc;
            this.uploads = uploads;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        Map<String, Object> me() {
            if (acc == null) {
                throw new NeedLogin();
            }
            return acc;
        }

        String meId() {
            return acc == null ? "" : str(acc.get("person_id"));
        }
    }

    static class NeedLogin extends RuntimeException {
    }

    static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    static final String[] RESERVED = {"action", "token", "page_pageno", "page_pagesize", "updateflag", "part", "div_id", "offset"};
    static final String[] RESUME_LISTS = {"work", "edu", "project", "language", "skill", "certificate", "winning", "appraise", "album", "video"};
    static final String[] FULL_ONLY = {"edu", "project", "language", "skill", "certificate", "winning", "appraise"};
    static final String[] COMPANY_FIELDS = {"company_id", "company_flag", "company_name", "company_shortname", "logo_path", "is_famous",
            "is_top", "recruit_type", "company_bright_spot", "calling", "calling_id", "property", "size", "is_audit", "map_x", "map_y", "address",
            "size_id", "property_id"};
    static final String[] JOB_FILTERS = {"keyword~station,company_name", "area^area_id", "jobsort^jobsort", "calling_ids@calling_id",
            "com_rewards@reward_codes", "salary_min>max_salary", "salary_max<min_salary", "company_id=company_id", "company_flag=company_flag",
            "com_size@size_id", "property@property_id"};
    static final String[] PUSH = {"jobmsg_effect", "sys_effect", "customer_effect", "job_secretary_effect"};

    final Map<String, List<Map<String, Object>>> db = new LinkedHashMap<>();
    final Map<String, Object> conf = new LinkedHashMap<>();
    final Set<String> marks = new HashSet<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Act> acts = new HashMap<>();
    final Map<String, BiFunction<Ctx, Map<String, Object>, Map<String, Object>>> views = new HashMap<>();
    final String base;
    final Random random = new Random();
    int seq = 5000;

    public Engine(String seed, String base) {
        this.base = base;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) Json.parse(seed.replace("{base}", base))).entrySet()) {
            if (e.getValue() instanceof List) {
                db.put(e.getKey(), (List<Map<String, Object>>) (List<?>) e.getValue());
            } else {
                conf.put(e.getKey(), e.getValue());
            }
        }
        for (Map<String, Object> r : table("resumes")) {
            normalize(r);
        }
        for (Map<String, Object> r : table("rents")) {
            normalizeRent(r);
        }
        build();
    }

    // ---- the action table ----

    private void build() {
        // accounts
        on("getvcode").special(c -> sendCode(c, c.p("mobile"), !"1".equals(c.p("force_registered"))));
        on("person_sendmobilecode").special(c -> sendCode(c, c.p("mobile"), false));
        on("sendphonevcode").special(c -> sendCode(c, c.p("mobile_phone"), false));
        on("reg").special(this::register);
        on("loginnew").special(this::login);
        on("check_qq_login").special(c -> {
            Map<String, Object> acc = null;
            for (Map<String, Object> a : table("accounts")) {
                if (!c.p("open_id").isEmpty() && list(a, "open_ids").contains(c.p("open_id"))) {
                    acc = a;
                }
            }
            return ok(acc == null ? map("token", "") : loginData(acc, false));
        });
        on("logout").special(c -> {
            if (c.acc != null) {
                c.acc.put("token", "");
            }
            return ok(map());
        });
        on("change_password_new").special(c -> {
            if (!c.p("oldpwd").equals(str(c.me().get("password")))) {
                return fail(-1, "原密码不正确");
            }
            c.me().put("password", c.p("newpwd"));
            return ok(map()).msg("密码修改成功");
        });
        on("person_changemobile").special(c -> changeMobile(c, true));
        on("save_mobile").special(c -> changeMobile(c, false));
        on("get_ront_token").special(c -> ok(pick(c.me(), "qcloud_identifier", "qcloud_usersig")));
        on("get_device_token").special(c -> ok(pick(c.me(), PUSH)));
        on("set_device_token").special(c -> {
            int type = num(c.p("type"));
            if (type < 1 || type > PUSH.length) {
                return fail(-1, "未知的推送类型");
            }
            c.me().put(PUSH[type - 1], c.p("is_effect"));
            return ok(map());
        });
        on("register_company").special(c -> {
            if (find("company_accounts", "user_id", c.p("user_id")) != null) {
                return fail(-1, "该账号已被注册");
            }
            table("company_accounts").add(map("user_id", c.p("user_id"), "password", c.p("password"),
                    "company_name", c.p("company_name"), "link_man", c.p("link_man"), "create_time", today()));
            return ok(map());
        });
        on("get_qiniu_token").special(c -> {
            c.me();
            String policy = "{\"scope\":\"resume\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
            Base64.Encoder b64 = Base64.getUrlEncoder();
            // Qiniu's upload token signs the Base64-encoded policy with HMAC-SHA1 under the
            // account's secret key. Here the middle part is only the Base64 of the raw policy's
            // MD5 hex, with no key, so Qiniu would not accept this token. The policy's fixed scope
            // and one-hour deadline are still encoded the way Qiniu expects.
            return ok(map("token", "stubak:" + b64.encodeToString(md5(policy).getBytes(StandardCharsets.UTF_8)) + ":"
                    + b64.encodeToString(policy.getBytes(StandardCharsets.UTF_8))));
        });
        on("check_version").get("app_version");
        on("scan_sqr_code").special(c -> {
            c.me();
            Map<String, Object> qr = find("qr_codes", "code_string", c.p("code_string"));
            if (qr == null) {
                return ok(map("sqr_type", "0", "code_string", c.p("code_string")));
            }
            Map<String, Object> data = (Map<String, Object>) Json.copy(qr);
            Map<String, Object> r = resume(c.meId());
            data.put("person_name", r == null ? str(c.me().get("user_name")) : str(part(r, "basic").get("user_name")));
            data.put("need_save_resume", r == null ? "1" : "0");
            return ok(data);
        });
        for (String name : new String[]{"report_company", "report_map", "gossip_report", "gossip_comment_report"}) {
            on(name).put("reports").msg("举报成功");
        }
        on("callback_advise").put("feedback").msg("感谢您的反馈");
        for (String name : new String[]{"spread_brand_click", "spread_job_click", "send_qcloud_msg"}) {
            on(name).put("stats");
        }

        // resume
        on("get_resume").special(c -> ok(resumeData(resume(c.me().get("person_id").toString()))));
        on("save_resume").special(this::saveResume);
        on("save_resume_json").special(this::saveResumeJson);
        on("delete_resume").special(c -> {
            Map<String, Object> r = needResume(c);
            String part = c.p("part");
            String key = "album".equals(part) ? "id" : part + "_id";
            if (!list(r, part).removeIf(o -> str(((Map<String, Object>) o).get(key)).equals(c.p("div_id")))) {
                return fail(-1, "该条记录不存在");
            }
            return ok(map()).msg("删除成功");
        });
        on("delete_exclude").special(c -> {
            Map<String, Object> r = needResume(c);
            for (String part : FULL_ONLY) {
                list(r, part).clear();
            }
            return ok(resumeData(r));
        });
        on("getuser").special(c -> {
            Map<String, Object> acc = c.me();
            Map<String, Object> r = resume(c.meId());
            Map<String, Object> data = map("agent_type", str(acc.get("agent_type")),
                    "appraise_count", countOwn(c, "invites", "re_status", "1"),
                    "comapp_download_url", base + "m?page=comapp", "huibo_tel_phone", str(conf("settings").get("tel_phone")));
            if (r != null) {
                data.put("resume_data", map("basic", Json.copy(part(r, "basic")), "other", other(r)));
            }
            return ok(data);
        });
        on("refresh_resume").special(c -> {
            Map<String, Object> r = needResume(c);
            if ("0".equals(canRefresh(r))) {
                return fail(-1, "对不起，您每天只能刷新一次");
            }
            r.put("refresh_date", today());
            return ok(map("is_complete", completePercent(r) == 100)).msg("刷新成功");
        });
        on("set_open").set("resumes", "is_open=$open_mode").own();
        on("set_auto_apply_job").set("resumes", "is_allow_auto_apply=$is_allow_auto_apply").own();
        on("save_job_state").special(c -> {
            Map<String, Object> r = needResume(c);
            part(r, "basic").put("job_state_id", c.p("job_state_id"));
            normalize(r);
            return ok(map()).msg("保存成功");
        });
        on("send_resume_to_email").put("mails").own().msg("简历已发送");
        on("resumevisit").list("visits").own().extra((c, reply) -> {
            for (Map<String, Object> v : table("visits")) {
                if (c.meId().equals(str(v.get("person_id")))) {
                    v.put("seen", "1");
                }
            }
        });
        on("upload_save_headphoto").special(c -> {
            String url = upload(c);
            Map<String, Object> r = resume(c.meId());
            if (r != null) {
                part(r, "basic").put("photo", url);
                normalize(r);
            }
            return ok(map("url", url));
        });
        on("upload_resume_album").special(c -> {
            Map<String, Object> item = map("id", nextId(), "url", upload(c));
            list(needResume(c), "album").add(item);
            return ok(Json.copy(item));
        });
        on("upload_rent_images").special(c -> {
            String url = upload(c);
            return ok(map("url", url, "small_url", url));
        });
        on("upload_img").special(c -> ok(map("url", upload(c))));
        on("video_examples").list("video_examples");

        // jobs and companies
        views.put("jobs", this::jobView);
        views.put("companies", (c, co) -> {
            Map<String, Object> v = (Map<String, Object>) Json.copy(co);
            int count = 0;
            for (Map<String, Object> job : table("jobs")) {
                count += str(job.get("company_id")).equals(str(co.get("company_id"))) ? 1 : 0;
            }
            v.put("job_count", count);
            v.put("job_num", count);
            v.put("company_logo_path", co.get("logo_path"));
            v.put("is_attention", marked(c, "follow", co.get("company_flag")) ? "1" : "0");
            return v;
        });
        views.put("applies", (c, a) -> {
            Map<String, Object> v = (Map<String, Object>) Json.copy(a);
            v.put("one_day_later", System.currentTimeMillis() - num(str(a.get("ts"))) * 1000L > 86400000L);
            v.put("job_apply_count", applyCount(str(a.get("job_flag"))));
            return v;
        });
        on("home_data").special(c -> compose(c, "home_data"));
        on("home_data.1").special(c -> {
            Map<String, Object> r = c.acc == null ? null : resume(c.meId());
            return ok(r == null ? map("has_resume", false) : map("has_resume", true, "is_open", str(r.get("is_open")),
                    "can_refresh", canRefresh(r), "state_status", completePercent(r) == 100 ? "1" : "0"));
        });
        on("home_data.2").list("adverts").is("position", "blue_home").wrap("data");
        on("home_data.3").list("recruit_notices");
        on("home_data.4").special(c -> {
            Map<String, Object> r = c.acc == null ? null : resume(c.meId());
            if (c.acc != null && r == null) {
                return ok(map("text", "你还没有简历，创建简历后可获得更多职位推荐", "type", 2));
            }
            return ok(map("text", r != null && "0".equals(str(r.get("is_open"))) ? "简历已隐藏" : "", "type", 1));
        });
        on("home_data.5").list("adverts").is("position", "home").wrap("data");
        on("job_recommend").list("jobs").shape(this::recommendFirst).extra(this::spreadBrand);
        on("simple_job_recommend").list("jobs").shape((c, jobs) -> single(recommendFirst(c, jobs))).extra(this::spreadBrand);
        on("simple_job_recommend_offset").list("jobs").filter(JOB_FILTERS);
        on("query_position").list("jobs").filter(JOB_FILTERS).where((c, job) -> blockedBy(c, job) == null)
                .shape(this::groupByCompany).extra((c, reply) -> {
                    Map<String, Object> page = (Map<String, Object>) reply.get("page");
                    List<Object> names = new ArrayList<>();
                    for (Map<String, Object> job : table("jobs")) {
                        if (!names.contains(job.get("jobsort_name")) && job.get("jobsort_name") != null) {
                            names.add(job.get("jobsort_name"));
                        }
                    }
                    page.put("filter_keywords_list", names);
                    List<String> words = new ArrayList<>();
                    for (Map<String, Object> b : table("blocks")) {
                        if (c.meId().equals(str(b.get("person_id")))) {
                            words.add(str(b.get("keyword")));
                        }
                    }
                    int hidden = 0;
                    for (Map<String, Object> job : table("jobs")) {
                        hidden += blockedBy(c, jobView(c, job)) != null ? 1 : 0;
                    }
                    page.put("blench_keywords", String.join(",", words));
                    page.put("blench_total", String.valueOf(hidden));
                    List<Map<String, Object>> fairs = table("job_fairs");
                    page.put("fair_data", fairs.isEmpty() ? null : fairs.get(0).get("banner"));
                });
        on("query_position_offset").list("jobs").filter(JOB_FILTERS);
        on("map_search").list("jobs").filter(JOB_FILTERS).where(this::near).shape(this::groupByCompany);
        on("map_search_offset").list("jobs").filter(JOB_FILTERS).where(this::near);
        on("query_job_info").get("jobs", "job_flag").extra((c, reply) -> {
            Map<String, Object> job = (Map<String, Object>) reply.get("data");
            List<String> names = new ArrayList<>();
            for (Object o : list(job, "rewards")) {
                names.add(str(((Map<String, Object>) o).get("name")));
            }
            job.put("rewards", String.join("、", names));
            job.put("other_data", pick(job, "area_id", "area_name", "jobsort", "jobsort_name"));
            job.put("company_showname", job.get("company_name"));
            job.put("can_apply", 1);
            job.put("effect_status", 1);
            Map<String, Object> r = c.acc == null ? null : resume(c.meId());
            job.put("resume_id", r == null ? "" : str(r.get("resume_id")));
            job.put("share_url", base + "m?page=job&job_flag=" + job.get("job_flag"));
        });
        on("do_job_favour").mark("jobs", "fav", "job_flag").msg("收藏成功");
        on("del_job_favourite").unmark("jobs", "fav", "job_flag").msg("已取消收藏");
        on("job_favourite").list("jobs").marked("fav", "job_flag");
        on("deliver_resume").special(c -> deliver(c, false));
        on("deliver_resume_more").special(c -> deliver(c, true));
        on("apply_list").list("applies").own();
        on("del_apply").del("applies", "apply_id").own().msg("已删除");
        on("remind_apply").set("applies", "can_remind=1").id("apply_id").own().msg("已提醒HR处理");
        on("like_position").special(c -> {
            boolean company = "company".equals(c.p("searchtype"));
            List<Object> out = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (Map<String, Object> job : table("jobs")) {
                Map<String, Object> v = jobView(c, job);
                String name = str(v.get(company ? "company_name" : "station"));
                if (name.contains(c.p("keyword")) && !seen.contains(name) && seen.size() < Math.max(1, num(c.p("topnum")))) {
                    seen.add(name);
                    out.add(map("name", name, "code", str(v.get(company ? "company_flag" : "jobsort"))));
                }
            }
            return ok(out);
        });
        on("query_company_info").get("companies", "company_flag", "company_id");
        on("query_company_position").list("jobs").filter("company_flag=company_flag", "company_id=company_id", "code^jobsort")
                .wrap("data").extra((c, reply) -> {
                    List<Object> sorts = new ArrayList<>();
                    List<Object> codes = new ArrayList<>();
                    for (Map<String, Object> job : table("jobs")) {
                        Map<String, Object> v = jobView(c, job);
                        boolean mine = str(v.get("company_flag")).equals(c.p("company_flag")) || str(v.get("company_id")).equals(c.p("company_id"));
                        if (mine && !codes.contains(v.get("jobsort"))) {
                            codes.add(v.get("jobsort"));
                            sorts.add(map("code", v.get("jobsort"), "name", v.get("jobsort_name")));
                        }
                    }
                    ((Map<String, Object>) reply.get("data")).put("jobsort_list", sorts);
                });
        on("set_attention_company").special(c -> run(new Act().mark("companies", "follow", "company_flag", "company_id")
                .msg("1".equals(c.p("status")) ? "关注成功" : "已取消关注"), c, !"1".equals(c.p("status"))));
        on("get_attention_company").list("companies").marked("follow", "company_flag");
        on("search_company").list("companies").filter("keyword~company_name,company_shortname", "size_id=size_id",
                "com_property=property_id", "calling_id@calling_id", "is_famous=is_famous");
        on("get_blench_keywords").list("blocks").own();
        on("add_blench_keyword").put("blocks", "keyword_code").own().msg("添加成功");
        on("del_blench_keyword").del("blocks", "keyword_code").own();
        for (String[] codes : new String[][]{{"get_expect_area", "area"}, {"get_resume_area", "area"}, {"get_callings", "calling"},
                {"get_work_callings", "calling"}, {"get_jobsorts", "jobsort"}}) {
            on(codes[0]).list("codes").is("type", codes[1]).where((c, r) -> c.p("parentcode").equals(str(r.get("parent")))).shape((c, items) -> {
                for (Map<String, Object> code : items) {
                    code.put("is_child", find("codes", "parent", str(code.get("code"))) != null ? "1" : "0");
                }
                return items;
            });
        }
        on("check_black_list").special(c -> {
            Map<String, Object> peer = find("accounts", "qcloud_identifier", c.p("to_identifier"));
            boolean mine = false;
            boolean theirs = false;
            for (Map<String, Object> b : table("chat_blocks")) {
                mine |= c.meId().equals(str(b.get("person_id"))) && c.p("to_identifier").equals(str(b.get("to_identifier")));
                theirs |= peer != null && str(peer.get("person_id")).equals(str(b.get("person_id")))
                        && str(c.me().get("qcloud_identifier")).equals(str(b.get("to_identifier")));
            }
            return ok(map("check_type", mine && theirs ? "3" : mine ? "1" : theirs ? "2" : "0"));
        });
        on("get_rong_block").special(c -> {
            if ("1".equals(c.p("type"))) {
                Map<String, Object> job = find("jobs", "job_id", c.p("job_id"));
                if (job == null) {
                    return fail(-1, "该职位不存在");
                }
                Map<String, Object> v = jobView(c, job);
                return ok(map("phone", v.get("link_tel"), "job_id", v.get("job_id"), "job_flag", v.get("job_flag"),
                        "station", v.get("station"), "salary", v.get("salary_text"), "work_year", v.get("workyear_text"), "area_name", v.get("area_name"),
                        "degree", v.get("degree_text"), "is_apply", applied(c, str(v.get("job_flag"))) ? "1" : "0", "effect_status", "1"));
            }
            Map<String, Object> rent = find("rents", "out_flag", "4".equals(c.p("type")) ? c.p("in_flag") : c.p("out_flag"));
            return rent == null ? fail(-1, "该房源不存在") : ok(views.get("rents").apply(c, rent));
        });

        // messages
        on("interaction_msg_list").special(c -> {
            String me = str(c.me().get("person_id"));
            Map<String, Object> data = map();
            int total = 0;
            String[] channels = {"person_msg_list", "part_msg_list", "sys_msg_list", "customer_msg_list"};
            for (int i = 0; i < channels.length; i++) {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> n : table("notices")) {
                    String who = str(n.get("person_id"));
                    if (str(n.get("channel")).equals(String.valueOf(i + 1)) && (who.isEmpty() || who.equals(me))
                            && marks.add("delivered:" + n.get("id") + ":" + me)) {
                        out.add(Json.copy(n));
                    }
                }
                total += out.size();
                data.put(channels[i], out);
            }
            data.put("msg_count", String.valueOf(total));
            data.put("invite_unread", countOwn(c, "invites", "is_read", "0"));
            data.put("visit_count", countOwn(c, "visits", "seen", "0"));
            return ok(data);
        });
        on("invite_list").list("invites").own();
        on("invite_detail").get("invites", "invite_id").own().extra((c, reply) ->
                find("invites", "invite_id", c.p("invite_id")).put("is_read", "1"));
        on("reply_invite").set("invites", "re_status=$result").id("invite_id").own().msg("操作成功");
        on("del_invite").del("invites", "invite_id").own().msg("删除成功");
        on("get_qroud_template_msg").list("templates").own();
        on("add_qroud_template_msg").put("templates", "id").own().msg("保存成功");
        on("delete_qroud_template_msg").del("templates", "id").own();
        on("check_new_msg").special(c -> {
            Map<String, Object> ad = null;
            for (Map<String, Object> a : table("adverts")) {
                ad = ad == null && "find".equals(a.get("position")) ? a : ad;
            }
            long seenAt = c.acc == null ? 0 : num(str(c.acc.get("gossip_seen")));
            int newGossips = 0;
            String photo = "";
            for (Map<String, Object> g : table("gossips")) {
                if (num(str(g.get("ts"))) > seenAt) {
                    newGossips++;
                    photo = photo.isEmpty() ? str(g.get("photo")) : photo;
                }
            }
            long day = System.currentTimeMillis() / 1000 - 86400;
            return ok(map("advise", ad == null ? map("has_advise", "0") : map("has_advise", "1", "image_url", ad.get("picture"), "h5_url", ad.get("url")),
                    "gossip_unwatchcount", c.acc == null ? 0 : countOwn(c, "gossip_msgs", "watched", "0"),
                    "new_gossip_count", newGossips, "new_gossip_photo", photo,
                    "new_part_job_count", countSince("jobs", "job_type", "2", day), "new_pubjob_count", countSince("jobs", "is_public", "1", day),
                    "new_rent_count", countSince("rents", "state", "1", Math.max(day, c.acc == null ? 0 : num(str(c.acc.get("rent_seen")))))));
        });
        on("find_other").special(c -> {
            Map<String, Object> data = (Map<String, Object>) Json.copy(conf("settings").get("find"));
            data.put("agent_type", c.acc == null ? "" : str(c.acc.get("agent_type")));
            return ok(data);
        });

        // gossip
        views.put("gossips", (c, g) -> {
            Map<String, Object> v = (Map<String, Object>) Json.copy(g);
            v.remove("comment_list");
            v.put("is_self", !c.meId().isEmpty() && c.meId().equals(str(g.get("person_id"))));
            v.put("is_gooded", marked(c, "good", g.get("gossip_id")));
            v.put("comments", String.valueOf(list(g, "comment_list").size()));
            v.put("goods", str(g.get("goods")).isEmpty() ? "0" : str(g.get("goods")));
            return v;
        });
        BiConsumer<Ctx, Map<String, Object>> unwatched = (c, reply) -> ((Map<String, Object>) reply.get("data"))
                .put("unwatchcount", c.acc == null ? 0 : countOwn(c, "gossip_msgs", "watched", "0"));
        on("gossip_main").list("gossips").wrap("data").extra((c, reply) -> {
            unwatched.accept(c, reply);
            if (c.acc != null) {
                c.acc.put("gossip_seen", String.valueOf(System.currentTimeMillis() / 1000));
            }
        });
        on("gossip_person").list("gossips").own().wrap("data").extra(unwatched);
        on("my_join_gossip").list("gossips").wrap("data").extra(unwatched).where((c, g) -> {
            boolean joined = false;
            for (Object o : list(find("gossips", "gossip_id", str(g.get("gossip_id"))), "comment_list")) {
                joined |= c.meId().equals(str(((Map<String, Object>) o).get("person_id")));
            }
            return joined && !marked(c, "hidejoin", g.get("gossip_id"));
        });
        on("gossip_detail").get("gossips", "gossip_id").extra(this::gossipComments);
        on("gossip_add").special(c -> {
            Map<String, Object> me = c.me();
            Map<String, Object> r = resume(c.meId());
            String album = c.uploads.isEmpty() ? "" : upload(c);
            Map<String, Object> g = map("gossip_id", nextId(), "person_id", c.meId(), "name", anonName(me), "photo", "",
                    "sex", r == null ? str(me.get("sex")) : str(part(r, "basic").get("sex")), "area_name", str(conf("settings").get("city_name")),
                    "content", c.p("content"), "album", album, "album_real", album, "create_time", now(), "is_top", "0",
                    "is_official", false, "goods", "0", "gossip_type", c.p("gossip_type").isEmpty() ? "0" : c.p("gossip_type"),
                    "flag", linkFlag(c.p("gossip_type"), c.p("param_ids")), "ts", String.valueOf(System.currentTimeMillis() / 1000), "comment_list", new ArrayList<>());
            g.put("gossip_other_data", map("gossip_type", g.get("gossip_type"), "flag", g.get("flag")));
            table("gossips").add(0, g);
            return ok(views.get("gossips").apply(c, g)).msg("发布成功");
        });
        on("gossip_good").special(c -> {
            c.me();
            Map<String, Object> g = find("gossips", "gossip_id", c.p("gossip_id"));
            if (g == null || !marks.add("good:" + g.get("gossip_id") + ":" + c.meId())) {
                return fail(-1, g == null ? "帖子不存在" : "已经赞过了");
            }
            g.put("goods", String.valueOf(num(str(g.get("goods"))) + 1));
            notifyGossip(c, g, str(g.get("person_id")), "1", "", "", str(g.get("content")));
            return ok(map());
        });
        on("gossip_comment_good").special(c -> {
            c.me();
            Map<String, Object> cm = comment(c.p("comment_id"));
            if (cm == null || !marks.add("cgood:" + c.p("comment_id") + ":" + c.meId())) {
                return fail(-1, cm == null ? "评论不存在" : "已经赞过了");
            }
            cm.put("goods_num", String.valueOf(num(str(cm.get("goods_num"))) + 1));
            return ok(map());
        });
        on("gossip_reply").special(c -> {
            Map<String, Object> me = c.me();
            Map<String, Object> g = find("gossips", "gossip_id", c.p("gossip_id"));
            if (g == null) {
                return fail(-1, "帖子不存在");
            }
            Map<String, Object> to = c.p("comment_id").isEmpty() ? null : comment(c.p("comment_id"));
            Map<String, Object> r = resume(c.meId());
            Map<String, Object> cm = map("comment_id", nextId(), "person_id", c.meId(),
                    "name", c.p("name").isEmpty() ? anonName(me) : c.p("name"), "area_name", str(conf("settings").get("city_name")),
                    "photo", c.p("photo"), "sex", r == null ? str(me.get("sex")) : str(part(r, "basic").get("sex")), "create_time", now(),
                    "content", c.p("content"), "reply", to == null ? "" : to.get("content"), "reply_man", to == null ? "" : to.get("name"),
                    "unique_id", c.p("unique_id"), "goods_num", "0", "is_top", "0");
            list(g, "comment_list").add(cm);
            if (to == null) {
                notifyGossip(c, g, str(g.get("person_id")), "2", str(cm.get("name")), c.p("content"), str(g.get("content")));
            } else {
                notifyGossip(c, g, str(to.get("person_id")), "2", str(cm.get("name")), c.p("content"), str(to.get("content")));
            }
            return ok(map("comment_id", cm.get("comment_id"), "unique_id", c.p("unique_id"))).msg("回复成功");
        });
        on("gossip_delete").del("gossips", "gossip_id").own().msg("删除成功");
        on("gossip_deletecomment").special(c -> {
            c.me();
            for (Map<String, Object> g : table("gossips")) {
                if (list(g, "comment_list").removeIf(o -> c.p("comment_id").equals(str(((Map<String, Object>) o).get("comment_id")))
                        && c.meId().equals(str(((Map<String, Object>) o).get("person_id"))))) {
                    return ok(map()).msg("删除成功");
                }
            }
            return fail(-1, "评论不存在");
        });
        on("delete_join_gossip").mark("gossips", "hidejoin", "gossip_id").msg("删除成功");
        on("gossip_history").list("gossip_msgs").own().extra((c, reply) -> watchAll(c));
        on("gossip_tip").list("gossip_msgs").own().is("watched", "0");
        on("gossip_tipwatched").special(c -> {
            watchAll(c);
            return ok(map());
        });

        // rentals
        views.put("rents", (c, rent) -> {
            Map<String, Object> v = (Map<String, Object>) Json.copy(rent);
            Map<String, Object> owner = find("accounts", "person_id", str(rent.get("person_id")));
            v.put("is_fav", marked(c, "rentfav", rent.get("out_flag")) ? "1" : "0");
            int reports = 0;
            boolean mine = false;
            for (Map<String, Object> rep : table("reports")) {
                if (str(rent.get("out_flag")).equals(str(rep.get("out_flag")))) {
                    reports++;
                    mine |= !c.meId().isEmpty() && c.meId().equals(str(rep.get("person_id")));
                }
            }
            v.put("report_count", String.valueOf(reports));
            v.put("is_report", mine ? "1" : "0");
            v.put("persion_id", rent.get("person_id"));
            v.put("person_user_name", owner == null ? "" : owner.get("user_name"));
            v.put("person_photo", owner == null ? "" : owner.get("photo"));
            v.put("rent_qcloud_identifier", owner == null ? "" : owner.get("qcloud_identifier"));
            v.put("agent_type", owner == null ? "" : owner.get("agent_type"));
            int total = 0;
            for (Map<String, Object> other : table("rents")) {
                total += str(other.get("person_id")).equals(str(rent.get("person_id"))) && "1".equals(other.get("state")) ? 1 : 0;
            }
            v.put("total_pub", String.valueOf(total));
            return v;
        });
        on("get_rent_list").list("rents").is("state", "1").filter("area_id^area_id", "type_id=rentout_type", "fee_id=fee_id",
                "sex=sex", "other_require@other_require")
                // The list's filter codes 中介 1 and 个人 2 (RentHouseFilterPopup); a listing's recruit_type the other way round.
                .where((c, rent) -> c.p("agent_type").isEmpty() || !c.p("agent_type").equals(str(rent.get("recruit_type"))))
                .extra((c, reply) -> {
                    reply.put("rend_data", c.acc == null ? map() : rendData(c.acc));
                    if (c.acc != null) {
                        c.acc.put("rent_seen", String.valueOf(System.currentTimeMillis() / 1000));
                    }
                });
        on("get_rentout_desc").get("rents", "out_flag");
        on("pub_rent").special(this::publishRent);
        on("delete_rent").set("rents", "state=3").id("out_flag").own().msg("删除成功")
                .extra((c, reply) -> reply.put("data", map("rend_data", rendData(c.acc))));
        on("refresh_rent").set("rents", "issue_time=#today", "short_issue_time=今天").id("out_flag").own().msg("刷新成功");
        on("get_myrent_list").list("rents").wrap("list").where((c, rent) -> c.p("person_id").isEmpty()
                ? c.me() != null && c.meId().equals(str(rent.get("person_id"))) && str(rent.get("state")).equals(c.p("get_type"))
                : c.p("person_id").equals(str(rent.get("person_id"))) && "1".equals(rent.get("state")))
                .extra((c, reply) -> ((Map<String, Object>) reply.get("data")).put("audit_not_pass_msg", countOwn(c, "rents", "state", "2")));
        on("fav_rent").mark("rents", "rentfav", "out_flag").msg("收藏成功");
        on("del_fav_rent").unmark("rents", "rentfav", "out_flag").msg("已取消收藏");
        on("get_rent_fav").list("rents").marked("rentfav", "out_flag").wrap("list");
        on("vali_rent_idcard").special(c -> {
            Map<String, Object> me = c.me();
            if (!"1".equals(c.p("is_check"))) {
                me.put("idcard_user_name", c.p("user_name"));
                me.put("id_card", c.p("id_card"));
                me.put("idcard_src", c.p("idcard_src"));
                me.put("idcard_status", "0");
            }
            return ok(map("user_name", str(me.get("idcard_user_name")), "id_card", str(me.get("id_card")),
                    "idcard_src", str(me.get("idcard_src")), "rend_data", rendData(me)));
        });

        // campus and job fairs
        views.put("talks", (c, t) -> {
            Map<String, Object> v = (Map<String, Object>) Json.copy(t);
            v.put("has_remind", marked(c, "remind", t.get("sid")) ? "1" : "0");
            return v;
        });
        on("school_home_data").special(c -> compose(c, "school_home_data"));
        on("school_home_data.1").list("adverts").is("position", "school").wrap("data");
        on("school_home_data.2").list("school_entries");
        on("school_home_data.3").list("companies").is("is_school", "1");
        on("school_home_data.4").special(c -> ok(Json.copy(conf("settings").get("civil"))));
        on("school_home_data.5").list("jobs").is("is_school", "1");
        on("get_school_zhaopinlist").list("campus_fairs");
        on("get_school_zhaopindetail").list("campus_fairs[sid=sid].companies").extra((c, reply) ->
                ((Map<String, Object>) reply.get("page")).put("calendar", first(c, "campus_fairs[sid=sid].calendar")));
        on("get_school_zhaopinjobsdetail").get("campus_fairs.companies[sc_id=scid]");
        on("get_school_xuanjianglist").list("talks");
        on("get_school_xuanjiangdetail").get("talks", "sid");
        on("xuanjiang_remind").mark("talks", "remind", "sid").msg("添加提醒成功");
        on("getFair").get("job_fairs");
        on("companyList").list("job_fairs.data[date_url=date].companies").extra((c, reply) ->
                ((Map<String, Object>) reply.get("page")).put("calendar", first(c, "job_fairs.data[date_url=date].calendar")));
        on("companyJobs").get("job_fairs.data[date_url=date].companies[service_scene_id=service_scene_id]");
        on("jobSearch").list("job_fairs.data[date_url=date].companies.data").filter("keyword~station,content").extra((c, reply) -> {
            List<String> companies = new ArrayList<>();
            int jobs = 0;
            for (Map<String, Object> job : select(acts.get("jobSearch"), c, true)) {
                jobs++;
                if (!companies.contains(str(job.get("company_name")))) {
                    companies.add(str(job.get("company_name")));
                }
            }
            Map<String, Object> page = (Map<String, Object>) reply.get("page");
            page.put("page_companynum", String.valueOf(companies.size()));
            page.put("page_alljobnum", String.valueOf(jobs));
        });
        on("get_open_advise").list("adverts").is("position", "open");
    }

    private Act on(String name) {
        Act act = new Act();
        acts.put(name, act);
        return act;
    }

    // ---- the generic engine ----

    /** Answers one request with the reply's JSON text. */
    public synchronized String handle(String action, Map<String, String> params, String token, List<String> uploads) {
        Map<String, Object> acc = null;
        if (token != null && !token.isEmpty()) {
            acc = find("accounts", "token", token);
        }
        Ctx c = new Ctx(params, acc, uploads);
        Act act = acts.get(action);
        Map<String, Object> reply;
        try {
            reply = act == null || action.contains(".") ? fail(-1, "未知的接口: " + action) : run(act, c, false);
        } catch (NeedLogin e) {
            reply = fail(-3, "请先登录");
        } catch (Refusal e) {
            reply = fail(-1, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = fail(-1, "服务器出错: " + e);
        }
        return Json.write(reply);
    }

    Map<String, Object> run(Act a, Ctx c, boolean reverse) {
        if (a.own) {
            c.me();
        }
        String op = reverse ? "unmark" : a.op;
        if ("special".equals(op)) {
            return a.special.apply(c);
        }
        Map<String, Object> reply;
        if ("list".equals(op)) {
            List<Map<String, Object>> items = select(a, c, true);
            if (a.shape != null) {
                items = a.shape.apply(c, items);
            }
            int from = Math.min(num(c.p("offset")), items.size());
            items = items.subList(from, items.size());
            int size = num(c.p("page_pagesize"));
            int no = Math.max(1, num(c.p("page_pageno")));
            int total = items.size();
            if (size > 0) {
                items = items.subList(Math.min((no - 1) * size, total), Math.min(no * size, total));
            }
            reply = ok(a.wrap == null ? new ArrayList<Object>(items) : map(a.wrap, new ArrayList<Object>(items)));
            reply.put("page", map("page_pageno", String.valueOf(no), "page_pagesize", String.valueOf(size), "page_totalnum", String.valueOf(total)));
        } else if ("get".equals(op)) {
            List<Map<String, Object>> items = select(a, c, true);
            if (items.isEmpty()) {
                return fail(-1, "对不起，没找到您要的信息");
            }
            reply = ok(items.get(0));
        } else if ("put".equals(op)) {
            List<Map<String, Object>> found = a.ids.length == 0 ? new ArrayList<>() : select(a, c, false);
            Map<String, Object> rec = found.isEmpty() ? null : found.get(0);
            String idField = a.ids.length == 0 ? "id" : a.ids[0];
            if (rec == null) {
                rec = map(idField, nextId(), "person_id", c.meId(), "create_time", today(), "ts", String.valueOf(System.currentTimeMillis() / 1000));
                table(a.path).add(0, rec);
            }
            for (Map.Entry<String, String> e : c.params.entrySet()) {
                if (!contains(RESERVED, e.getKey()) && !"person_id".equals(e.getKey()) && !(e.getKey().equals(idField) && e.getValue().isEmpty())) {
                    rec.put(e.getKey(), e.getValue());
                }
            }
            reply = ok(map(idField, rec.get(idField)));
        } else if ("del".equals(op)) {
            List<Map<String, Object>> found = select(a, c, false);
            if (found.isEmpty()) {
                return fail(-1, "该记录不存在");
            }
            table(a.path).removeAll(found);
            reply = ok(map());
        } else if ("set".equals(op)) {
            List<Map<String, Object>> found = select(a, c, false);
            if (found.isEmpty()) {
                return fail(-1, "该记录不存在");
            }
            for (Map<String, Object> rec : found) {
                for (String s : a.sets) {
                    String v = s.substring(s.indexOf('=') + 1);
                    rec.put(s.substring(0, s.indexOf('=')), v.startsWith("$") ? c.p(v.substring(1)) : "#today".equals(v) ? today() : v);
                }
            }
            reply = ok(map());
        } else {
            String me = str(c.me().get("person_id"));
            Act target = new Act().get(a.path, a.ids);
            List<Map<String, Object>> found = select(target, c, false);
            if (found.isEmpty()) {
                return fail(-1, "对不起，没找到您要的信息");
            }
            String key = a.mark + ":" + found.get(0).get(a.ids[0]) + ":" + me;
            if ("mark".equals(op)) {
                marks.add(key);
            } else {
                marks.remove(key);
            }
            reply = ok(map());
        }
        reply.put("msg", a.msg);
        if (a.extra != null) {
            a.extra.accept(c, reply);
        }
        return reply;
    }

    /** The records the act covers: path, owner, mark, ids, then (as views) filters and predicates. */
    List<Map<String, Object>> select(Act a, Ctx c, boolean asView) {
        List<Map<String, Object>> out = new ArrayList<>();
        BiFunction<Ctx, Map<String, Object>, Map<String, Object>> view = views.get(a.path);
        for (Map<String, Object> rec : resolve(a.path, c)) {
            if (a.own && !c.meId().equals(str(rec.get("person_id")))) {
                continue;
            }
            if (a.markId != null && !marked(c, a.mark, rec.get(a.markId))) {
                continue;
            }
            if (!"list".equals(a.op) && a.ids.length > 0 && !matchesId(a, c, rec)) {
                continue;
            }
            Map<String, Object> v = asView ? (view == null ? (Map<String, Object>) Json.copy(rec) : view.apply(c, rec)) : rec;
            boolean keep = true;
            for (String f : a.filters) {
                keep &= matches(f, c, v);
            }
            for (BiPredicate<Ctx, Map<String, Object>> p : a.where) {
                keep &= p.test(c, v);
            }
            if (keep) {
                out.add(v);
            }
        }
        return out;
    }

    private boolean matchesId(Act a, Ctx c, Map<String, Object> rec) {
        for (String id : a.ids) {
            if (!c.p(id).isEmpty() && c.p(id).equals(str(rec.get(id)))) {
                return true;
            }
        }
        return false;
    }

    /** A path is a kind followed by ".field" steps (lists are flattened) and "[field=param]" selections. */
    List<Map<String, Object>> resolve(String path, Ctx c) {
        int i = 0;
        while (i < path.length() && path.charAt(i) != '.' && path.charAt(i) != '[') {
            i++;
        }
        List<Object> nodes = new ArrayList<Object>(table(path.substring(0, i)));
        while (i < path.length()) {
            char ch = path.charAt(i);
            int end = ch == '[' ? path.indexOf(']', i) : i + 1;
            while (ch == '.' && end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
                end++;
            }
            String step = path.substring(i + 1, end);
            List<Object> next = new ArrayList<>();
            for (Object n : nodes) {
                if (ch == '[') {
                    String[] kv = step.split("=");
                    if (c.p(kv[1]).equals(str(((Map<String, Object>) n).get(kv[0])))) {
                        next.add(n);
                    }
                } else {
                    Object v = ((Map<String, Object>) n).get(step);
                    if (v instanceof List) {
                        next.addAll((List<Object>) v);
                    } else if (v != null) {
                        next.add(v);
                    }
                }
            }
            nodes = next;
            i = ch == '[' ? end + 1 : end;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object n : nodes) {
            if (n instanceof Map) {
                out.add((Map<String, Object>) n);
            }
        }
        return out;
    }

    private boolean matches(String spec, Ctx c, Map<String, Object> rec) {
        int at = 0;
        while ("~^=@><".indexOf(spec.charAt(at)) < 0) {
            at++;
        }
        String want = c.p(spec.substring(0, at));
        if (want.isEmpty()) {
            return true;
        }
        char op = spec.charAt(at);
        String[] fields = spec.substring(at + 1).split(",");
        Object value = rec.get(fields[0]);
        String have = str(value);
        switch (op) {
            case '~':
                for (String f : fields) {
                    if (str(rec.get(f)).contains(want)) {
                        return true;
                    }
                }
                return false;
            case '^':
                for (String code : want.split(",")) {
                    if (!code.isEmpty() && have.startsWith(code)) {
                        return true;
                    }
                }
                return false;
            case '=':
                return want.equals(have);
            case '>':
                return num(have) >= num(want);
            case '<':
                return num(have) <= num(want);
            default:
                List<String> codes = new ArrayList<>();
                if (value instanceof List) {
                    for (Object o : (List<Object>) value) {
                        codes.add(o instanceof Map ? str(((Map<String, Object>) o).get("code")) : str(o));
                    }
                } else {
                    for (String s : have.split(",")) {
                        codes.add(s);
                    }
                }
                for (String code : want.split(",")) {
                    if (!code.isEmpty() && codes.contains(code)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private Map<String, Object> first(Ctx c, String path) {
        List<Map<String, Object>> items = resolve(path, c);
        return items.isEmpty() ? null : items.get(0);
    }

    private Map<String, Object> compose(Ctx c, String name) {
        List<Object> out = new ArrayList<>();
        for (String t : c.p("type").split(",")) {
            Act sub = acts.get(name + "." + t.trim());
            if (sub != null) {
                Map<String, Object> r = run(sub, c, false);
                if (Boolean.TRUE.equals(r.get("success"))) {
                    out.add(map("type", num(t.trim()), "data", r.get("data")));
                }
            }
        }
        return ok(out);
    }

    /** WeChat's sns API: an access token for a login code, then the user's profile for that token. */
    public synchronized String wx(String path, Map<String, String> p) {
        String code = p.get("code") == null ? "" : p.get("code");
        if (path.endsWith("/oauth2/access_token")) {
            Map<String, Object> u = find("wx_users", "code", code);
            // Any non-empty code not seen before creates a new user here, and a code already seen
            // is accepted again at any time. WeChat instead answers an unknown code with errcode
            // 40029, takes each code only once, and lets it lapse after a few minutes.
            if (u == null && !code.isEmpty()) {
                String id = nextId();
                u = map("code", code, "openid", "wxo" + id, "unionid", "wxu" + id, "nickname", "微信用户" + id, "headimgurl", "");
                table("wx_users").add(u);
            }
            if (u == null) {
                return Json.write(map("errcode", 40029, "errmsg", "invalid code"));
            }
            u.put("access_token", "wxat" + nextId());
            // The refresh_token here is always empty. The access token also never lapses, even
            // though expires_in says 7200 seconds. WeChat issues a usable refresh_token, and its
            // access token stops working after the stated time.
            return Json.write(map("access_token", u.get("access_token"), "expires_in", 7200, "refresh_token", "",
                    "openid", u.get("openid"), "scope", "snsapi_userinfo", "unionid", u.get("unionid")));
        }
        Map<String, Object> u = find("wx_users", "access_token", p.get("access_token"));
        if (u == null || !str(u.get("openid")).equals(p.get("openid"))) {
            return Json.write(map("errcode", 40001, "errmsg", "invalid credential"));
        }
        // Only these four fields come back here. WeChat's userinfo reply also carries further
        // profile fields, such as the privilege list.
        return Json.write(pick(u, "openid", "nickname", "headimgurl", "unionid"));
    }

    // ---- accounts ----

    private Map<String, Object> sendCode(Ctx c, String phone, boolean refuseRegistered) {
        if (phone.length() != 11) {
            return fail(-1, "手机号码不正确");
        }
        Map<String, Object> acc = find("accounts", "mobile", phone);
        if (refuseRegistered && acc != null) {
            Map<String, Object> r = resume(str(acc.get("person_id")));
            String name = r == null ? str(acc.get("user_name")) : str(part(r, "basic").get("user_name"));
            return fail(-2, "该手机号已注册").data(map("name", name));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("code for " + phone + ": " + code);
        return ok(map()).msg("验证码已发送");
    }

    private boolean takeCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    /** The app sends a password either as typed or as chars 8..24 of its MD5 hex. */
    private boolean passwordOk(Map<String, Object> acc, String pwd) {
        String stored = str(acc.get("password"));
        return !pwd.isEmpty() && (pwd.equals(stored) || pwd.equals(md5(stored).substring(8, 24)));
    }

    private Map<String, Object> register(Ctx c) {
        String phone = c.p("username");
        if (find("accounts", "mobile", phone) != null) {
            return fail(-2, "该手机号已注册，请直接登录");
        }
        if (!takeCode(phone, c.p("vcode"))) {
            return fail(-1, "验证码错误");
        }
        Map<String, Object> acc = newAccount(phone, c.p("pwd"));
        bindOpenId(c, acc);
        return ok(loginData(acc, true)).msg("注册成功");
    }

    private Map<String, Object> login(Ctx c) {
        String user = c.p("username");
        Map<String, Object> acc = find("accounts", "mobile", user);
        if (acc == null) {
            acc = find("accounts", "email", user);
        }
        boolean isNew = false;
        if ("3".equals(c.p("thirdtype")) || "4".equals(c.p("thirdtype"))) {
            if (!takeCode(user, c.p("vcode"))) {
                return fail(-1, "验证码错误");
            }
            if (acc == null) {
                acc = newAccount(user, "");
                isNew = true;
            }
        } else if (acc == null || !passwordOk(acc, c.p("pwd"))) {
            return fail(-1, "用户名或密码错误");
        }
        bindOpenId(c, acc);
        return ok(loginData(acc, isNew)).msg("登录成功");
    }

    private void bindOpenId(Ctx c, Map<String, Object> acc) {
        if (!c.p("open_id").isEmpty() && !list(acc, "open_ids").contains(c.p("open_id"))) {
            list(acc, "open_ids").add(c.p("open_id"));
        }
    }

    private Map<String, Object> newAccount(String phone, String password) {
        String id = nextId();
        // Tencent Cloud IM only accepts a UserSig that is signed with the app's secret key. The
        // MD5 hex of "sig" plus the person id, set here, would not pass that service's check.
        Map<String, Object> acc = map("person_id", id, "mobile", phone, "password", password, "user_name", "", "email", "",
                "token", "", "open_ids", new ArrayList<>(), "qcloud_identifier", "u" + id, "qcloud_usersig", md5("sig" + id),
                "agent_type", "1", "mobile_phones", new ArrayList<Object>(), "idcard_status", "-1", "photo", "");
        for (String p : PUSH) {
            acc.put(p, "1");
        }
        table("accounts").add(acc);
        return acc;
    }

    private Map<String, Object> loginData(Map<String, Object> acc, boolean isNew) {
        StringBuilder token = new StringBuilder(str(acc.get("person_id")));
        for (int i = 0; i < 5; i++) {
            token.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        acc.put("token", token.toString());
        Map<String, Object> r = resume(str(acc.get("person_id")));
        return map("token", token.toString(), "user_name", str(acc.get("user_name")), "is_register", isNew ? "1" : "0",
                "has_resume", r != null, "is_open", r == null ? "1" : str(r.get("is_open")), "mobile_phone", str(acc.get("mobile")),
                "email", str(acc.get("email")), "qcloud_identifier", str(acc.get("qcloud_identifier")),
                "qcloud_usersig", str(acc.get("qcloud_usersig")), "rend_data", rendData(acc));
    }

    private Map<String, Object> changeMobile(Ctx c, boolean askPassword) {
        Map<String, Object> me = c.me();
        if (!takeCode(c.p("mobile"), c.p("vcode"))) {
            return fail(-1, "验证码错误");
        }
        if (askPassword && !str(me.get("mobile")).isEmpty() && !passwordOk(me, c.p("password"))) {
            return fail(-1, "登录密码不正确");
        }
        Map<String, Object> other = find("accounts", "mobile", c.p("mobile"));
        if (other != null && other != me) {
            return fail(-4, "该号码已被其他账号使用");
        }
        me.put("mobile", c.p("mobile"));
        Map<String, Object> r = resume(c.meId());
        if (r != null) {
            part(r, "basic").put("mobile_phone", c.p("mobile"));
            normalize(r);
        }
        return ok(map()).msg("绑定成功");
    }

    private Map<String, Object> rendData(Map<String, Object> acc) {
        if (acc == null) {
            return map();
        }
        int quota = num(str(conf("settings").get("rent_quota")));
        int used = 0;
        for (Map<String, Object> rent : table("rents")) {
            used += acc.get("person_id").equals(rent.get("person_id")) && !"3".equals(rent.get("state")) ? 1 : 0;
        }
        List<Object> phones = new ArrayList<>(list(acc, "mobile_phones"));
        if (!str(acc.get("mobile")).isEmpty() && !phones.contains(acc.get("mobile"))) {
            phones.add(0, acc.get("mobile"));
        }
        return map("user_name", str(acc.get("user_name")), "photo_display", str(acc.get("photo")), "agent_type", str(acc.get("agent_type")),
                "recruit_type", str(acc.get("agent_type")), "mobile_phones", phones, "idcard_status", str(acc.get("idcard_status")),
                "idcard_fail_reason", str(acc.get("idcard_fail_reason")), "can_update_agent", "1",
                "can_pub_num", String.valueOf(quota), "house_out", String.valueOf(Math.max(0, quota - used)));
    }

    private String anonName(Map<String, Object> acc) {
        String id = str(acc.get("person_id"));
        return str(acc.get("anon_name")).isEmpty() ? "匿名" + id.substring(Math.max(0, id.length() - 3)) : str(acc.get("anon_name"));
    }

    // ---- resume ----

    Map<String, Object> resume(String personId) {
        return find("resumes", "person_id", personId);
    }

    private Map<String, Object> needResume(Ctx c) {
        Map<String, Object> r = resume(c.me().get("person_id").toString());
        if (r == null) {
            r = map("person_id", c.meId(), "resume_id", nextId(), "is_open", "1", "is_allow_auto_apply", "0", "refresh_date", "",
                    "basic", map(), "contact", map(), "expect", map());
            table("resumes").add(r);
            normalize(r);
        }
        r.put("update_date", today());
        return r;
    }

    private Map<String, Object> resumeData(Map<String, Object> r) {
        Map<String, Object> data = (Map<String, Object>) Json.copy(r == null ? map("basic", map(), "contact", map(), "expect", map()) : r);
        normalize(data);
        boolean simple = true;
        for (String part : FULL_ONLY) {
            simple &= list(data, part).isEmpty();
        }
        data.put("simple_resume", simple);
        if (r != null) {
            data.put("other", other(r));
        }
        return data;
    }

    /** The resume's figures that the overview, the "me" tab and the score read. */
    private Map<String, Object> other(Map<String, Object> r) {
        String refreshed = str(r.get("refresh_date"));
        return map("complete_percent", completePercent(r), "album_count", list(r, "album").size(),
                "video_count", list(r, "video").size(), "can_refresh", canRefresh(r), "is_open", str(r.get("is_open")),
                "last_update_time", refreshed.compareTo(str(r.get("update_date"))) > 0 ? refreshed : str(r.get("update_date")));
    }

    private Map<String, Object> saveResume(Ctx c) {
        String part = c.p("part");
        Map<String, Object> me = c.me();
        if ("basic".equals(part)) {
            Map<String, Object> holder = find("accounts", "mobile", c.p("mobile_phone"));
            if (holder != null && holder != me) {
                return fail(-4, "该号码已被使用");
            }
            for (Map<String, Object> other : table("resumes")) {
                Map<String, Object> b = part(other, "basic");
                if (!c.meId().equals(other.get("person_id")) && !c.p("mobile_phone").isEmpty() && c.p("mobile_phone").equals(b.get("mobile_phone"))) {
                    return fail(-4, "该号码已被使用");
                }
                if (!c.meId().equals(other.get("person_id")) && !c.p("email").isEmpty() && c.p("email").equals(b.get("email"))) {
                    return fail(-9, "该邮箱已经被使用");
                }
            }
        }
        Map<String, Object> r = needResume(c);
        Map<String, Object> data = map();
        if ("basic".equals(part) || "expect".equals(part)) {
            Map<String, Object> target = part(r, part);
            for (Map.Entry<String, String> e : c.params.entrySet()) {
                if (!contains(RESERVED, e.getKey())) {
                    target.put(e.getKey(), e.getValue());
                }
            }
            if ("expect".equals(part)) {
                target.put("areas", codeList(c.p("area_ids"), "area"));
                target.put("callings", codeList(c.p("calling_ids"), "calling"));
                target.put("jobsorts", codeList(c.p("jobsort_ids"), "jobsort"));
            } else {
                me.put("user_name", c.p("user_name"));
                me.put("email", c.p("email"));
            }
            normalize(r);
            data.put("work_year", part(r, "basic").get("work_year"));
        } else if ("appraise".equals(part)) {
            list(r, "appraise").clear();
            list(r, "appraise").add(map("content", c.p("content")));
        } else if (contains(RESUME_LISTS, part)) {
            String key = part + "_id";
            Map<String, Object> item = null;
            for (Object o : list(r, part)) {
                item = !c.p("div_id").isEmpty() && c.p("div_id").equals(str(((Map<String, Object>) o).get(key))) ? (Map<String, Object>) o : item;
            }
            if (item == null) {
                item = map(key, nextId());
                list(r, part).add(item);
            }
            for (Map.Entry<String, String> e : c.params.entrySet()) {
                if (!contains(RESERVED, e.getKey()) && !e.getKey().equals(key)) {
                    item.put(e.getKey(), jsonOrText(e.getValue()));
                }
            }
            item.put("resume_id", r.get("resume_id"));
            data.put(key, item.get(key));
        } else {
            return fail(-1, "未知的简历部分: " + part);
        }
        return ok(data).msg("保存成功");
    }

    private Map<String, Object> saveResumeJson(Ctx c) {
        Map<String, Object> json;
        try {
            json = (Map<String, Object>) Json.parse(c.p("json"));
        } catch (RuntimeException e) {
            return fail(-1, "简历数据格式不正确");
        }
        Map<String, Object> r = needResume(c);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String part = e.getKey();
            if (e.getValue() instanceof Map && ("basic".equals(part) || "contact".equals(part) || "expect".equals(part))) {
                part(r, part).putAll((Map<String, Object>) e.getValue());
                if ("contact".equals(part)) {
                    part(r, "basic").putAll((Map<String, Object>) e.getValue());
                }
            } else if (e.getValue() instanceof List && contains(RESUME_LISTS, part)) {
                for (Object o : (List<Object>) e.getValue()) {
                    Map<String, Object> item = (Map<String, Object>) o;
                    if (str(item.get(part + "_id")).isEmpty()) {
                        item.put(part + "_id", nextId());
                    }
                    item.put("resume_id", r.get("resume_id"));
                }
                r.put(part, e.getValue());
            }
        }
        c.me().put("user_name", str(part(r, "basic").get("user_name")));
        normalize(r);
        return ok("1".equals(c.p("return_resume")) ? resumeData(r) : map()).msg("保存成功");
    }

    /** Fills the texts the app reads from the codes it saved. */
    void normalize(Map<String, Object> r) {
        Map<String, Object> basic = part(r, "basic");
        Map<String, Object> dicts = conf("dicts");
        put(basic, "degree_text", (Map<String, Object>) dicts.get("degree"), "degree_id");
        put(basic, "job_state_text", (Map<String, Object>) dicts.get("job_state"), "job_state_id");
        if (basic.containsKey("photo")) {
            basic.put("photo_display", basic.get("photo"));
        }
        String sex = str(basic.get("sex"));
        basic.put("sex_text", sex.isEmpty() ? "" : "1".equals(sex) ? "男" : "女");
        int year = Integer.parseInt(today().substring(0, 4));
        String birthday = str(basic.get("birthday2"));
        basic.put("age", birthday.length() >= 4 ? String.valueOf(year - num(birthday.substring(0, 4))) : "");
        String start = str(basic.get("start_work"));
        basic.put("work_year", start.length() >= 4 && num(start.substring(0, 4)) > 0 ? String.valueOf(Math.max(0, year - num(start.substring(0, 4)))) : "");
        Map<String, Object> contact = part(r, "contact");
        contact.put("mobile_phone", str(basic.get("mobile_phone")));
        contact.put("email", str(basic.get("email")));
        Map<String, Object> expect = part(r, "expect");
        if (str(expect.get("salary_text")).isEmpty()) {
            put(expect, "salary_text", (Map<String, Object>) dicts.get("salary"), "salary");
        }
        for (String key : new String[]{"areas", "callings", "jobsorts"}) {
            list(expect, key);
        }
        // The resume screens read these with getString, which fails on a missing key.
        for (String key : new String[]{"user_name", "sex", "photo_display", "degree_text", "cur_area_text", "marriage", "job_state_text", "accession_time_text"}) {
            basic.putIfAbsent(key, "");
        }
        expect.putIfAbsent("station", "");
        for (String part : RESUME_LISTS) {
            list(r, part);
        }
        for (Object o : list(r, "winning")) {
            String time = str(((Map<String, Object>) o).get("winning_time"));
            ((Map<String, Object>) o).put("short_time", time.length() > 7 ? time.substring(0, 7) : time);
        }
    }

    private int completePercent(Map<String, Object> r) {
        int filled = str(part(r, "basic").get("user_name")).isEmpty() ? 0 : 1;
        filled += str(part(r, "expect").get("station")).isEmpty() ? 0 : 1;
        for (String part : new String[]{"work", "edu", "appraise"}) {
            filled += list(r, part).isEmpty() ? 0 : 1;
        }
        return filled * 20;
    }

    private String canRefresh(Map<String, Object> r) {
        return today().equals(str(r.get("refresh_date"))) ? "0" : "1";
    }

    private List<Object> codeList(String codes, String type) {
        List<Object> out = new ArrayList<>();
        for (String code : codes.split(",")) {
            for (Map<String, Object> rec : table("codes")) {
                if (!code.isEmpty() && code.equals(rec.get("code")) && type.equals(rec.get("type"))) {
                    out.add(map("code", code, "name", rec.get("name")));
                }
            }
        }
        return out;
    }

    // ---- jobs ----

    private Map<String, Object> jobView(Ctx c, Map<String, Object> job) {
        Map<String, Object> v = new LinkedHashMap<>();
        Map<String, Object> co = find("companies", "company_id", str(job.get("company_id")));
        if (co != null) {
            for (String k : COMPANY_FIELDS) {
                v.put(k, Json.copy(co.get(k)));
            }
        }
        v.putAll((Map<String, Object>) Json.copy(job));
        v.put("company_photo", v.get("logo_path"));
        v.put("is_applied", applied(c, str(job.get("job_flag"))) ? 1 : 0);
        v.put("is_jobfav", marked(c, "fav", job.get("job_flag")) ? "1" : "0");
        return v;
    }

    private boolean applied(Ctx c, String jobFlag) {
        for (Map<String, Object> a : table("applies")) {
            if (!c.meId().isEmpty() && c.meId().equals(str(a.get("person_id"))) && jobFlag.equals(str(a.get("job_flag")))) {
                return true;
            }
        }
        return false;
    }

    /** The caller's blocked keyword that hides this job's company, or null. */
    private String blockedBy(Ctx c, Map<String, Object> job) {
        for (Map<String, Object> b : table("blocks")) {
            String word = str(b.get("keyword"));
            if (!word.isEmpty() && c.meId().equals(str(b.get("person_id"))) && str(job.get("company_name")).contains(word)) {
                return word;
            }
        }
        return null;
    }

    /** Jobs matching the caller's wish (guide data or resume intention) come first. */
    private List<Map<String, Object>> recommendFirst(Ctx c, List<Map<String, Object>> jobs) {
        List<String> wish = new ArrayList<>();
        for (String code : c.p("exp_jobsort").split(",")) {
            wish.add(code);
        }
        Map<String, Object> r = c.acc == null ? null : resume(c.meId());
        if (r != null) {
            for (Object o : list(part(r, "expect"), "jobsorts")) {
                wish.add(str(((Map<String, Object>) o).get("code")));
            }
        }
        wish.removeIf(String::isEmpty);
        List<Map<String, Object>> hits = new ArrayList<>();
        List<Map<String, Object>> rest = new ArrayList<>();
        for (Map<String, Object> job : jobs) {
            boolean hit = false;
            for (String code : wish) {
                hit |= str(job.get("jobsort")).startsWith(code);
            }
            (hit ? hits : rest).add(job);
        }
        hits.addAll(rest);
        return hits;
    }

    private void spreadBrand(Ctx c, Map<String, Object> reply) {
        Map<String, Object> brand = null;
        for (Map<String, Object> a : table("adverts")) {
            brand = brand == null && "brand".equals(a.get("position")) ? (Map<String, Object>) Json.copy(a) : brand;
        }
        ((Map<String, Object>) reply.get("page")).put("spread_brand", brand == null ? map() : brand);
    }

    private List<Map<String, Object>> single(List<Map<String, Object>> jobs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> job : jobs) {
            out.add(map("company_id", job.get("company_id"), "company_name", job.get("company_name"), "spread_id", str(job.get("spread_id")),
                    "recruit_type", job.get("recruit_type"), "issue_time", job.get("issue_time"), "data", job,
                    "is_top", job.get("is_top"), "is_famous", job.get("is_famous"), "map_x", job.get("map_x"), "map_y", job.get("map_y")));
        }
        return out;
    }

    /** Companies with their first three jobs and the count of all their matching jobs. */
    private List<Map<String, Object>> groupByCompany(Ctx c, List<Map<String, Object>> jobs) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> job : jobs) {
            Map<String, Object> g = groups.get(str(job.get("company_id")));
            if (g == null) {
                g = pick(job, "company_id", "company_name", "recruit_type", "is_famous", "is_top", "issue_time",
                        "company_bright_spot", "logo_path", "map_x", "map_y");
                g.put("total_count", 0);
                g.put("data", new ArrayList<Object>());
                groups.put(str(job.get("company_id")), g);
            }
            g.put("total_count", (Integer) g.get("total_count") + 1);
            if (list(g, "data").size() < 3) {
                list(g, "data").add(job);
            }
        }
        return new ArrayList<>(groups.values());
    }

    /** Within the distance code's radius of the sent point; map_x is longitude and map_y latitude, sent and stored alike. */
    private boolean near(Ctx c, Map<String, Object> job) {
        if (c.p("map_x").isEmpty() || c.p("map_y").isEmpty()) {
            return true;
        }
        double[] km = {10, 1, 3, 5, 10};
        int code = num(c.p("distance"));
        double lat = dbl(str(job.get("map_y")));
        double lng = dbl(str(job.get("map_x")));
        double dy = (lat - dbl(c.p("map_y"))) * 111.0;
        double dx = (lng - dbl(c.p("map_x"))) * 111.0 * Math.cos(Math.toRadians(lat));
        return lat != 0 && Math.sqrt(dx * dx + dy * dy) <= km[code >= 0 && code < km.length ? code : 0];
    }

    private Map<String, Object> deliver(Ctx c, boolean batch) {
        c.me();
        Map<String, Object> r = resume(c.meId());
        if (r == null) {
            return fail(3, "没有可投递的简历");
        }
        boolean complete = completePercent(r) >= 60;
        if (!"1".equals(c.p("must_apply")) && !complete) {
            return batch ? fail(-1, "简历不完整").data(map("need_complete_resume", "1"))
                    : ok(map("need_notice", "1")).msg("");
        }
        boolean first = countOwn(c, "applies", "person_id", c.meId()) == 0;
        List<Object> good = new ArrayList<>();
        List<Object> bad = new ArrayList<>();
        String flags = batch ? c.p("job_flags") : c.p("job_flag");
        for (String flag : flags.split(",")) {
            Map<String, Object> job = flag.isEmpty() ? null : find("jobs", "job_flag", flag);
            if (flag.isEmpty()) {
                continue;
            }
            String why = job == null ? "该职位已失效" : applied(c, flag) ? "您已投递过该职位" : null;
            if (why != null) {
                bad.add(map("job_flag", flag, "fail_msg", why));
                continue;
            }
            Map<String, Object> v = jobView(c, job);
            table("applies").add(0, map("apply_id", nextId(), "person_id", c.meId(), "job_flag", flag, "station", v.get("station"),
                    "company_name", v.get("company_name"), "create_time", today(), "ts", String.valueOf(System.currentTimeMillis() / 1000),
                    "status", "已投递", "can_remind", "0", "apply_during", listOf(map("time", now(), "text", "投递成功"))));
            good.add(flag);
        }
        if (!batch) {
            Map<String, Object> data = applyCount(flags);
            data.putAll(map("first_apply", first, "need_notice", "0"));
            return bad.isEmpty() ? ok(data).msg("投递成功")
                    : fail(-1, str(((Map<String, Object>) bad.get(0)).get("fail_msg")));
        }
        return ok(map("success_jobs", good, "fail_jobs", bad, "success_msg", ""));
    }

    /**
     * The competitiveness of a job: its applications of the last two weeks, their résumés' degrees in the order of
     * dicts.degree and their work years in five ranges (under 1, 1-2, 3-4, 5-9, 10 and more years).
     */
    private Map<String, Object> applyCount(String flag) {
        List<String> degrees = new ArrayList<>(((Map<String, Object>) conf("dicts").get("degree")).keySet());
        int[] degree = new int[degrees.size()];
        int[] experience = new int[5];
        int count = 0;
        long since = System.currentTimeMillis() / 1000 - 14 * 86400L;
        for (Map<String, Object> a : table("applies")) {
            if (flag.equals(str(a.get("job_flag"))) && num(str(a.get("ts"))) > since) {
                count++;
                Map<String, Object> basic = part(resumeData(resume(str(a.get("person_id")))), "basic");
                int d = degrees.indexOf(str(basic.get("degree_id")));
                if (d >= 0) {
                    degree[d]++;
                }
                int years = num(str(basic.get("work_year")));
                experience[years < 1 ? 0 : years < 3 ? 1 : years < 5 ? 2 : years < 10 ? 3 : 4]++;
            }
        }
        List<Object> degreeCounts = new ArrayList<>();
        List<Object> experienceCounts = new ArrayList<>();
        int degreeMax = 0;
        int experienceMax = 0;
        for (int n : degree) {
            degreeCounts.add(n);
            degreeMax = Math.max(degreeMax, n);
        }
        for (int n : experience) {
            experienceCounts.add(n);
            experienceMax = Math.max(experienceMax, n);
        }
        Map<String, Object> job = find("jobs", "job_flag", flag);
        String hire = job == null ? "" : str(job.get("quantity_detail")).replaceAll("\\D", "");
        return map("is_show_job_apply_count", count > 0 ? "1" : "0", "hire_num", hire.isEmpty() ? "若干" : hire, "apply_num", count,
                "degree_distribution", degreeCounts, "degree_max_num", degreeMax,
                "experience_distribution", experienceCounts, "experience_max_num", experienceMax);
    }

    // ---- gossip ----

    private Map<String, Object> comment(String id) {
        for (Map<String, Object> g : table("gossips")) {
            for (Object o : list(g, "comment_list")) {
                if (id.equals(str(((Map<String, Object>) o).get("comment_id")))) {
                    return (Map<String, Object>) o;
                }
            }
        }
        return null;
    }

    private void gossipComments(Ctx c, Map<String, Object> reply) {
        Map<String, Object> data = (Map<String, Object>) reply.get("data");
        Map<String, Object> g = find("gossips", "gossip_id", c.p("gossip_id"));
        List<Object> all = list(g, "comment_list");
        int size = Math.max(1, num(c.p("page_pagesize")));
        int no = Math.max(1, num(c.p("page_pageno")));
        List<Object> page = new ArrayList<>();
        for (Object o : all.subList(Math.min((no - 1) * size, all.size()), Math.min(no * size, all.size()))) {
            Map<String, Object> cm = (Map<String, Object>) Json.copy(o);
            cm.put("is_self", c.meId().equals(str(cm.get("person_id"))));
            cm.put("can_good", marked(c, "cgood", cm.get("comment_id")) ? "0" : "1");
            page.add(cm);
        }
        data.put("comments", page);
        if (c.acc != null) {
            data.put("anonymity", anonName(c.acc));
            data.put("anonyphoto", str(c.acc.get("photo")));
            data.put("anonyarea", str(conf("settings").get("city_name")));
            data.put("anonyareaid", str(conf("settings").get("city_code")));
            Map<String, Object> r = resume(c.meId());
            data.put("person_sex", r == null ? str(c.acc.get("sex")) : str(part(r, "basic").get("sex")));
        }
        reply.put("page", map("page_pageno", String.valueOf(no), "page_totalnum", all.size()));
    }

    /** The flag of the job (gossip type 1) or company (2) whose id a post names, which the post's link opens. */
    private String linkFlag(String type, String id) {
        Map<String, Object> linked = "1".equals(type) ? find("jobs", "job_id", id) : "2".equals(type) ? find("companies", "company_id", id) : null;
        return linked == null ? id : str(linked.get("1".equals(type) ? "job_flag" : "company_flag"));
    }

    private void notifyGossip(Ctx c, Map<String, Object> g, String to, String type, String name, String content, String toContent) {
        if (to.isEmpty() || to.equals(c.meId())) {
            return;
        }
        String who = name.isEmpty() ? anonName(c.me()) : name;
        table("gossip_msgs").add(0, map("id", nextId(), "person_id", to, "type", type, "name", who, "content", content,
                "to_name", "", "to_content", toContent, "create_time", now(), "gossip_id", g.get("gossip_id"),
                "title", "1".equals(type) ? who + " 赞了你" : who + " 回复了你", "add", "", "watched", "0"));
    }

    private void watchAll(Ctx c) {
        for (Map<String, Object> m : table("gossip_msgs")) {
            if (c.meId().equals(str(m.get("person_id")))) {
                m.put("watched", "1");
            }
        }
    }

    // ---- rentals ----

    private Map<String, Object> publishRent(Ctx c) {
        Map<String, Object> me = c.me();
        Map<String, Object> rent = c.p("out_flag").isEmpty() ? null : find("rents", "out_flag", c.p("out_flag"));
        if (rent != null && !c.meId().equals(rent.get("person_id"))) {
            return fail(-1, "只能修改自己发布的房源");
        }
        List<Object> phones = (List<Object>) rendData(me).get("mobile_phones");
        if (!phones.contains(c.p("link_mobile"))) {
            if (!"1".equals(c.p("link_mobile_is_vali"))) {
                return fail(2, "请先验证联系电话");
            }
            if (!takeCode(c.p("link_mobile"), c.p("vcode"))) {
                return fail(-1, "验证码错误");
            }
            list(me, "mobile_phones").add(c.p("link_mobile"));
        }
        if (rent == null && "0".equals(rendData(me).get("house_out"))) {
            return fail(-1, "发布数量已达上限");
        }
        if (rent == null) {
            rent = map("out_flag", nextId(), "person_id", c.meId(), "state", "1", "visit_count", "0");
            table("rents").add(0, rent);
        }
        for (Map.Entry<String, String> e : c.params.entrySet()) {
            if (!contains(RESERVED, e.getKey()) && !"vcode".equals(e.getKey()) && !"out_flag".equals(e.getKey())) {
                rent.put(e.getKey(), e.getValue());
            }
        }
        rent.put("issue_time", today());
        rent.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        rent.put("short_issue_time", "今天");
        rent.put("is_audit", "1".equals(me.get("idcard_status")) ? "1" : "0");
        rent.put("imgs", c.p("images").isEmpty() ? new ArrayList<>() : Json.parse(c.p("images")));
        normalizeRent(rent);
        return ok(map("put_data", views.get("rents").apply(c, rent), "rend_data", rendData(me))).msg("发布成功");
    }

    /** Fills the names and derived fields the list and detail screens read. */
    void normalizeRent(Map<String, Object> rent) {
        Map<String, Object> dicts = conf("dicts");
        put(rent, "rentout_type_name", (Map<String, Object>) dicts.get("rentout_type"), "rentout_type");
        put(rent, "pay_type_info", (Map<String, Object>) dicts.get("pay_type"), "pay_type");
        put(rent, "sex_name", (Map<String, Object>) dicts.get("rent_sex"), "sex");
        put(rent, "contract_type_text", (Map<String, Object>) dicts.get("contract_type"), "contract_type");
        rent.put("house_type_name", str(rent.get("house_type_room")) + "室" + str(rent.get("house_type_hall")) + "厅" + str(rent.get("house_type_toliet")) + "卫");
        rent.put("floor", str(rent.get("cur_floor")) + "/" + str(rent.get("total_floor")) + "层");
        rent.put("fee_name", str(rent.get("fee")) + "元/月");
        rent.put("title", str(rent.get("court")) + " " + str(rent.get("rentout_type_name")));
        rent.put("link_short_man", str(rent.get("link_man")));
        int fee = num(str(rent.get("fee")));
        int[] bands = {300, 500, 800, 1200, 1500, 2000, 2500, 3000};
        int band = 1;
        while (band <= bands.length && fee >= bands[band - 1]) {
            band++;
        }
        rent.put("fee_id", String.valueOf(band));
        List<Object> require = new ArrayList<>();
        Map<String, Object> names = (Map<String, Object>) dicts.get("other_require");
        for (String code : str(rent.get("other_require")).split(",")) {
            if (names.containsKey(code)) {
                require.add(map("code", code, "name", names.get(code)));
            }
        }
        rent.put("other_require_json", require);
        List<Object> facilities = new ArrayList<>();
        for (String code : str(rent.get("support_facility")).split(",")) {
            if (!code.isEmpty()) {
                facilities.add(map("support_facility", code));
            }
        }
        rent.put("support_facility_json", facilities);
        List<Object> imgs = list(rent, "imgs");
        rent.put("img_thumb_src", imgs.isEmpty() ? "" : str(((Map<String, Object>) imgs.get(0)).get("small_url")));
        Map<String, Object> area = find("codes", "code", str(rent.get("area_id")));
        rent.put("area_name", area == null ? str(rent.get("address")) : area.get("name"));
    }

    // ---- uploads ----

    /** The first uploaded file of the request, already stored, as the URL it is served back under. */
    private String upload(Ctx c) {
        c.me();
        if (c.uploads.isEmpty()) {
            throw new Refusal("没有收到文件");
        }
        return c.uploads.get(0);
    }

    // ---- small helpers ----

    List<Map<String, Object>> table(String kind) {
        List<Map<String, Object>> t = db.get(kind);
        if (t == null) {
            t = new ArrayList<>();
            db.put(kind, t);
        }
        return t;
    }

    Map<String, Object> find(String kind, String field, String value) {
        for (Map<String, Object> rec : table(kind)) {
            if (value != null && value.equals(str(rec.get(field)))) {
                return rec;
            }
        }
        return null;
    }

    private boolean marked(Ctx c, String mark, Object id) {
        return !c.meId().isEmpty() && marks.contains(mark + ":" + str(id) + ":" + c.meId());
    }

    private int countOwn(Ctx c, String kind, String field, String value) {
        int n = 0;
        for (Map<String, Object> rec : table(kind)) {
            n += c.meId().equals(str(rec.get("person_id"))) && value.equals(str(rec.get(field))) ? 1 : 0;
        }
        return n;
    }

    private int countSince(String kind, String field, String value, long since) {
        int n = 0;
        for (Map<String, Object> rec : table(kind)) {
            n += value.equals(str(rec.get(field))) && num(str(rec.get("ts"))) > since ? 1 : 0;
        }
        return n;
    }

    private Map<String, Object> conf(String key) {
        Object v = conf.get(key);
        return v instanceof Map ? (Map<String, Object>) v : map();
    }

    static Map<String, Object> part(Map<String, Object> r, String key) {
        Object v = r.get(key);
        if (!(v instanceof Map)) {
            v = map();
            r.put(key, v);
        }
        return (Map<String, Object>) v;
    }

    static List<Object> list(Map<String, Object> r, String key) {
        Object v = r.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            r.put(key, v);
        }
        return (List<Object>) v;
    }

    private static void put(Map<String, Object> rec, String field, Map<String, Object> dict, String codeField) {
        if (dict != null && rec.containsKey(codeField)) {
            rec.put(field, str(dict.get(str(rec.get(codeField)))));
        }
    }

    private static Map<String, Object> pick(Map<String, Object> rec, String... keys) {
        Map<String, Object> out = map();
        for (String k : keys) {
            out.put(k, Json.copy(rec.get(k)));
        }
        return out;
    }

    private static List<Object> listOf(Object... items) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            out.add(o);
        }
        return out;
    }

    static Reply map(Object... kv) {
        Reply m = new Reply();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A map that can also set the msg and data of a reply while it is built. */
    static class Reply extends LinkedHashMap<String, Object> {
        Reply msg(String msg) {
            put("msg", msg);
            return this;
        }

        Reply data(Object data) {
            put("data", data);
            return this;
        }
    }

    static Reply ok(Object data) {
        return map("success", true, "code", 1, "msg", "", "time", String.valueOf(System.currentTimeMillis() / 1000), "data", data);
    }

    static Reply fail(int code, String msg) {
        return map("success", false, "code", code, "msg", msg, "time", String.valueOf(System.currentTimeMillis() / 1000));
    }

    /** Some parameters carry JSON arrays (voice clips); they are kept as arrays so reads give them back as such. */
    private static Object jsonOrText(String v) {
        if (v.startsWith("[")) {
            try {
                return Json.parse(v);
            } catch (RuntimeException e) {
                return v;
            }
        }
        return v;
    }

    static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? "" : o.toString();
    }

    static int num(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean contains(String[] all, String s) {
        for (String a : all) {
            if (a.equals(s)) {
                return true;
            }
        }
        return false;
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
